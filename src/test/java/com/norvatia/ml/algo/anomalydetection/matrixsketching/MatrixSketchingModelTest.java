/*
 * Trains, queries and updates matrix-sketching models held in Redis, then checks both the answers
 * and the state kept. The cases cover explanations that trace an anomaly to a lagged cause, one
 * stored profile per time granularity, the hourly tracker's update matrix, drift bookkeeping and
 * parameter reload, a per-day look-up under a custom split, attributes that drop out or join,
 * batches longer than the drift window, and anomalies among derived quantities. Several tests read
 * the stored SketchMatrix back with KryoWrapper from the keys ModelKey generates, so they rely on
 * trainer and query writing there. Seeded Random instances keep the rows, and so the expected
 * indices, the same on every run.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTest.queryRows;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTest.rows;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities.MsOnDqModel;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities.MsOnDqQuery;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MatrixSketchingModelTest {

    /**
     * All models here share one algorithm and user; only the model id varies, and some tests train
     * the same id more than once.
     */
    static ModelKey key(String modelId) throws MLException {
        return new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1", modelId);
    }

    /** Rows "x,y,z": x drifts slowly, y follows twice x `lag` steps later, z stays near x; x jumps at `spikeAt`. */
    static List<String> causalRows(int count, int spikeAt, int lag) {
        // A fixed seed makes every call with the same arguments produce the same rows.
        Random random = new Random(4);
        List<String> rows = new ArrayList<>();
        double[] shownX = new double[count];
        // x moves as an autoregressive walk pulled back toward 20 by a factor of 0.98 each step,
        // with unit Gaussian noise.
        double x = 20;
        for (int t = 0; t < count; t++) {
            x = 20 + 0.98 * (x - 20) + random.nextGaussian();
            // Only the shown value carries the +15 spike; the hidden x goes on unspiked, so z,
            // built from x, shows no jump.
            shownX[t] = t == spikeAt ? x + 15 : x;
            // y is twice the shown x from lag rows earlier (2 · 20 while that row does not exist)
            // plus small noise, so the spike reappears in y exactly lag rows later; with lag 1 and
            // a spike at 203, y jumps at 204.
            rows.add(shownX[t] + "," + (2 * (t >= lag ? shownX[t - lag] : 20) + 0.05 * random.nextGaussian()) + "," + (x + 0.1 * random.nextGaussian()));
        }
        return rows;
    }

    @Test
    void explainsAnAnomalyByItsCause() throws MLException {
        // Training takes rows 0 to 199 and the query rows 200 to 205, so the spike lands at batch
        // index 3 and its echo in y at index 4.
        List<String> all = causalRows(206, 203, 1);
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("deepExplain", true).put("causalExplain", true)
                .put("criterion", "MANUALLY_SET_THRESHOLD").put("criterionValue", 0.2));
        new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-causal"), new TimeSeriesData(all.subList(0, 200))), parameters, Storage.REDIS);
        JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-causal"), new TimeSeriesData(all.subList(200, 206))), parameters, Storage.REDIS));
        // Batch row 4 is the echo: attribute 1 (y) must be explained as a Rise with attribute 0
        // (x) among its causes.
        JSONObject follower = result.getJSONObject("explanation").getJSONObject("4").getJSONObject("1");
        assertTrue(follower.has("Rise") && follower.getJSONObject("CausingAttributes").has("0"), result.toString());

        // the echo two rows after the spike, in the same batch: the lag counts back from the echo, not from the batch's end
        List<String> echoed = causalRows(206, 202, 2);
        // The spike now sits at row 202 with lag 2, so batch index 2 holds the spike and index 4
        // the echo; the cause entry for attribute 0 must read 2, under the custom automatic
        // threshold.
        MatrixSketchingParameters custom = new MatrixSketchingParameters(new JSONObject().put("deepExplain", true).put("causalExplain", true)
                .put("criterion", "CUSTOM_AUTO_SET_THRESHOLD"));
        // Retrains the same model id on the new rows before querying it.
        new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-causal"), new TimeSeriesData(echoed.subList(0, 200))), custom, Storage.REDIS);
        result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-causal"), new TimeSeriesData(echoed.subList(200, 206))), custom, Storage.REDIS));
        JSONObject echo = result.getJSONObject("explanation").getJSONObject("4").getJSONObject("1");
        assertEquals(2, echo.getJSONObject("CausingAttributes").getDouble("0"), result.toString());
    }

    @Test
    void keepsAProfilePerGranularity() throws MLException {
        // A fixed epoch-millisecond start; later queries add 3,600,000 (one hour), 3,660,000 (one
        // hour and one minute) and 7,200,000 (two hours).
        long start = 1_700_000_000_000L;
        // Both hourly and daily profiles are kept, with hourly as the current one.
        JSONObject settings = new JSONObject().put("granularities", new JSONArray(List.of("HOURLY", "DAILY"))).put("currentGranularity", "HOURLY")
                .put("timestamp", start);
        new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-hourly"), new TimeSeriesData(rows(0, 200))), new MatrixSketchingParameters(settings), Storage.REDIS);
        // Each granularity's profile is stored under the model's key prefix followed by the
        // granularity name, as the DAILY check shows.
        String prefix = key("mx-hourly").generateRedisKeyPrefix();
        // The hourly bytes are kept so the next query can be shown to rewrite them.
        byte[] hourlyBefore = Redis.getCluster().get((prefix + "HOURLY").getBytes());
        assertTrue(Redis.getCluster().exists(prefix + "DAILY"));

        // The settings are copied through their text, so the shared object keeps its original
        // timestamp for later copies.
        JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-hourly"), new TimeSeriesData(queryRows(200))),
                new MatrixSketchingParameters(new JSONObject(settings.toString()).put("timestamp", start + 3_600_000L)), Storage.REDIS));
        assertTrue(result.getJSONArray("anomalyIndices").toList().contains(3), result.toString());
        SketchMatrix hourly = (SketchMatrix) KryoWrapper.bytesToObject(Redis.getCluster().get((prefix + "HOURLY").getBytes()), SketchMatrix.class);
        assertFalse(java.util.Arrays.equals(hourlyBefore, Redis.getCluster().get((prefix + "HOURLY").getBytes())), "the closed hour updated its profile");
        // After the hour closes, the hourly tracker's update matrix must have 3 rows.
        assertEquals(3, hourly.getGranularityHandler().getGranularityTracker(StreamingAnomalyDetector.Granularity.HOURLY).getUpdateMatrix().getRowDimension());
        // Snapshot taken after the hour closed, compared after a query one minute later that stays
        // within the next hour.
        byte[] hourlyClosed = Redis.getCluster().get((prefix + "HOURLY").getBytes());
        sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-hourly"), new TimeSeriesData(rows(206, 3))),
                new MatrixSketchingParameters(new JSONObject(settings.toString()).put("timestamp", start + 3_660_000L)), Storage.REDIS));
        assertFalse(java.util.Arrays.equals(hourlyClosed, Redis.getCluster().get((prefix + "HOURLY").getBytes())), "a query within the hour is kept");

        // Appends 24 rows with daily as the current granularity, then 200 more with retrain set,
        // so the rows sent so far end at index 429.
        new MatrixSketchingTrainer().update(new TrainerParameters(key("mx-hourly"), new TimeSeriesData(rows(206, 24))),
                new MatrixSketchingParameters(new JSONObject(settings.toString()).put("currentGranularity", "DAILY")), UpdateType.APPEND, Storage.REDIS);
        new MatrixSketchingTrainer().update(new TrainerParameters(key("mx-hourly"), new TimeSeriesData(rows(230, 200))),
                new MatrixSketchingParameters(new JSONObject(settings.toString()).put("retrain", true)), UpdateType.APPEND, Storage.REDIS);
        // The query batch starts at 430, right after those rows, two hours after the start, and
        // its index 3 must again be flagged.
        result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-hourly"), new TimeSeriesData(queryRows(430))),
                new MatrixSketchingParameters(new JSONObject(settings.toString()).put("timestamp", start + 7_200_000L)), Storage.REDIS));
        assertTrue(result.getJSONArray("anomalyIndices").toList().contains(3), result.toString());
    }

    @Test
    void anHourlyProfileClosedByEachQueryLearnsThatQuery() throws MLException {
        Calendar start = StreamingAnomalyDetector.getCurrentTimeInstance(1_700_000_000_000L, "UTC");
        // Two UTC calendars exactly one hour apart.
        Calendar next = StreamingAnomalyDetector.getCurrentTimeInstance(1_700_003_600_000L, "UTC");
        HashSet<StreamingAnomalyDetector.Granularity> hourly = new HashSet<>(List.of(StreamingAnomalyDetector.Granularity.HOURLY));
        // A handler tracking only hourly, seeded from statistics of the one-column rows 1 and 3,
        // then rebuilt from that handler's tracker with hourly as current.
        GranularityHandler handler = new GranularityHandler(StreamingAnomalyDetector.Granularity.HOURLY,
                new GranularityHandler(hourly, start, GranularityHandler.generateBasicStatistics(new double[][] {{1}, {3}})).getTracker());
        // After tracking the row (5, 7) at the next hour with the flag set, the first update entry
        // must read 6, a value between the tracked 5 and 7 and away from the seeded 1 and 3.
        handler.trackForUpdates(next, MatrixUtils.createRealMatrix(new double[][] {{5, 7}}), true);
        assertEquals(6, handler.getGranularityTracker(StreamingAnomalyDetector.Granularity.HOURLY).getUpdateMatrix().getEntry(0, 0), 1e-9);
    }

    @Test
    void driftChronologiesStayAlignedAndParametersReload() throws MLException {
        ConceptDriftTracker tracker = new ConceptDriftTracker();
        // One drift record for attribute 0 with the value 3, then an identification window of 1;
        // the chronology must hold one entry, and a restart must empty it.
        tracker.update(List.of(0), 3);
        tracker.updateCDIdentificationWindow(1);
        assertEquals(1, tracker.getDetectedAttributesChronology().size());
        tracker.restartConceptDriftTracking();
        assertTrue(tracker.getDetectedAttributesChronology().isEmpty());

        // Parameters serialised by toJSON and parsed back must keep updateOnQuery false and the
        // export model id.
        MatrixSketchingParameters reloaded = new MatrixSketchingParameters(new MatrixSketchingParameters().setUpdateOnQuery(false)
                .setModelIdForDataExport("export").toJSON());
        assertFalse(reloaded.updateOnQuery());
        assertEquals("export", reloaded.getModelIdForDataExport());
    }

    @Test
    void aDaySplitLookUpIsFramedFromAllPointsAndKeptAsTrained() throws MLException {
        // Thirty columns follow one slow sine with per-column offsets and small noise; column 4
        // jumps to 60 at row 203, which is batch index 3.
        Random random = new Random(8);
        List<String> wide = new ArrayList<>();
        for (int t = 0; t < 206; t++) {
            double a = 10 + 3 * Math.sin(t / 5.0);
            StringBuilder row = new StringBuilder();
            for (int feature = 0; feature < 30; feature++) {
                row.append(feature == 0 ? "" : ",").append(t == 203 && feature == 4 ? 60 : a + feature + 0.1 * random.nextGaussian());
            }
            wide.add(row.toString());
        }
        // customSplit with deepExplain on; the look-up read back below is checked day by day.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("deepExplain", true).put("customSplit", true));
        new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-split"), new TimeSeriesData(wide.subList(0, 200))), parameters, Storage.REDIS);
        JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-split"), new TimeSeriesData(wide.subList(200, 206))), parameters, Storage.REDIS));
        assertTrue(result.getJSONArray("anomalyIndices").toList().contains(3), result.toString());
        SketchMatrix kept = (SketchMatrix) KryoWrapper.bytesToObject(Redis.getCluster().get(key("mx-split").generateRedisKey().getBytes()), SketchMatrix.class);
        // No day's entry for attribute 4 may hold 60.0, so the anomalous query value was not added
        // to what the model keeps.
        kept.getLookUp().values().forEach(day -> assertFalse(day.get(4).contains(60.0), "the anomalous value stays out of the look-up"));
    }

    @Test
    void followsAttributesThatComeAndGo() throws MLException {
        // With driftInFeatureSpace on, queries may name attributes other than the trained a, b and
        // c.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("attributeOrder", new JSONArray(List.of("a", "b", "c")))
                .put("driftInFeatureSpace", true));
        new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-drift"), new TimeSeriesData(rows(0, 200))), parameters, Storage.REDIS);
        String[] values = rows(200, 1).get(0).split(",");
        // A query with a and b from the next row, c left out and a new attribute d.
        JSONObject query = new JSONObject().put("a", Double.parseDouble(values[0])).put("b", Double.parseDouble(values[1])).put("d", 4.0);
        JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-drift"), new TimeSeriesData(query)), parameters, Storage.REDIS));
        // Exactly one row must be answered, as either normal or anomalous.
        assertEquals(1, result.getJSONArray("normalIndices").length() + result.getJSONArray("anomalyIndices").length(), result.toString());
        SketchMatrix kept = (SketchMatrix) KryoWrapper.bytesToObject(Redis.getCluster().get(key("mx-drift").generateRedisKey().getBytes()), SketchMatrix.class);
        // The stored model must list c as pending deletion and hold d's single value 4.0 as a
        // pending addition.
        assertEquals(List.of("c"), kept.getPendingDeletions().toList());
        assertEquals(List.of(4.0), kept.getPendingAdditions().get("d"));
    }

    @Test
    void aBatchLargerThanTheDriftChronologyIsAnswered() throws MLException {
        // A drift identification window of 8 with a tolerance of 0.5.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("cdIdentificationWindow", 8).put("conceptDriftTolerance", 0.5));
        new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-window"), new TimeSeriesData(rows(0, 200))), parameters, Storage.REDIS);
        // Three ordinary rows first.
        sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-window"), new TimeSeriesData(rows(200, 3))), parameters, Storage.REDIS));
        // Six copies of one fixed row, all of which must be flagged.
        List<String> broken = new ArrayList<>(java.util.Collections.nCopies(6, "13.0,14.0,18.0"));
        JSONObject drifted = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-window"), new TimeSeriesData(broken)), parameters, Storage.REDIS));
        assertEquals(6, drifted.getJSONArray("anomalyIndices").length(), drifted.toString());
        // Then a 12-row batch, longer than the window of 8, must get an answer for each of its
        // rows.
        JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-window"), new TimeSeriesData(rows(203, 12))), parameters, Storage.REDIS));
        assertEquals(12, result.getJSONArray("normalIndices").length() + result.getJSONArray("anomalyIndices").length(), result.toString());
    }

    @Test
    void aNewAttributeJoinsAfterItsValuesAreCollected() throws MLException {
        // Three passes over the same model id: deep explain on, off, and on with a custom split;
        // each label's start and end set the two flags.
        for (String deepExplain : List.of("true", "false", "true with a custom split")) {
            MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("deepExplain", deepExplain.startsWith("true"))
                    .put("customSplit", deepExplain.endsWith("split")).put("attributeOrder", new JSONArray(List.of("a", "b", "c"))).put("driftInFeatureSpace", true));
            new MatrixSketchingTrainer().train(new TrainerParameters(key("mx-join"), new TimeSeriesData(rows(0, 200))), parameters, Storage.REDIS);
            // 800 single-row queries, each adding d = 3a − 1 plus noise, so d follows a linearly.
            List<String> stream = rows(200, 800);
            Random random = new Random(2);
            for (int t = 0; t < stream.size(); t++) {
                String[] values = stream.get(t).split(",");
                JSONObject query = new JSONObject().put("a", Double.parseDouble(values[0])).put("b", Double.parseDouble(values[1]))
                        .put("c", Double.parseDouble(values[2]));
                if (t != 100) { // one query lacks d while it is still pending
                    query.put("d", 3 * Double.parseDouble(values[0]) - 1 + 0.5 * random.nextGaussian());
                }
                JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-join"), new TimeSeriesData(query)), parameters, Storage.REDIS));
                // Anomalies are allowed before row 673; from there on every query must come back
                // with none.
                assertTrue(t < 673 || result.getJSONArray("anomalyIndices").isEmpty(), deepExplain + " row " + t + " " + result);
            }
            // d = 38 equals 3 · 13 − 1 and so keeps d's relation to a; the flag must come from a,
            // b and c, the same values the drift test's broken rows carry.
            JSONObject broken = new JSONObject().put("a", 13.0).put("b", 14.0).put("c", 18.0).put("d", 38.0);
            JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key("mx-join"), new TimeSeriesData(broken)), parameters, Storage.REDIS));
            assertEquals(List.of(0), result.getJSONArray("anomalyIndices").toList(), deepExplain + " " + result);
            // After the stream, the stored attribute order must have d joined after the trained a,
            // b and c.
            SketchMatrix kept = (SketchMatrix) KryoWrapper.bytesToObject(Redis.getCluster().get(key("mx-join").generateRedisKey().getBytes()), SketchMatrix.class);
            assertEquals(List.of("a", "b", "c", "d"), kept.getAttributeOrder().toList());
        }
    }

    @Test
    void flagsAnAnomalousDerivedQuantity() throws MLException {
        // Sixty sets of three values near 10; each set's mean and standard deviation form one
        // training row, and its statistics are stored as key0 to key59.
        double[][] normalPairs = new double[60][2];
        Random random = new Random(6);
        HashMap<String, BasicStatistics> quantities = new HashMap<>();
        for (int each = 0; each < 60; each++) {
            double[] values = {10 + random.nextGaussian(), 10 + random.nextGaussian(), 10 + random.nextGaussian()};
            BasicStatistics statistics = new BasicStatistics(values);
            normalPairs[each] = new double[] {statistics.getMean(), statistics.getStandardDeviation()};
            quantities.put("key" + each, statistics);
        }
        MatrixSketching sketching = new MatrixSketching();
        // Trains a MatrixSketching directly on those pairs with the sketch-update type and static
        // granularity.
        sketching.train(normalPairs, StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE, false, false, false, true, 288, 20, 4, 0.75,
                StreamingAnomalyDetector.Granularity.STATIC, new JSONArray());
        MsOnDqModel model = new MsOnDqModel();
        // The query model pairs the trained sketch with the stored statistics.
        model.setSketch(sketching.getSketch());
        model.setDerivedQuantities(quantities);
        ModelKey dqKey = new ModelKey(Algorithm.getAlgorithm("derivedquantities"), "user1", "dq");
        // Written straight to Redis under the derived-quantities key, expiring after 604800
        // seconds, which is seven days.
        Redis.getCluster().setex(dqKey.generateRedisKey().getBytes(), 604800, KryoWrapper.objectToBytes(model));

        // key1 at 10.2 lies among its draws and key2 at 90.0 far above them, so only key2 may come
        // back.
        JSONObject flagged = new MsOnDqQuery().query(new QueryParameters(dqKey, new TimeSeriesData(new JSONObject().put("key1", 10.2).put("key2", 90.0))),
                new MatrixSketchingParameters(), Storage.REDIS).toJSON().getJSONObject(0);
        assertEquals(List.of("key2"), new ArrayList<>(flagged.keySet()), flagged.toString());
        // A normal 10.1 for key2 afterwards must flag nothing, which needs key2's statistics to be
        // unchanged by the 90.0.
        JSONObject normal = new MsOnDqQuery().query(new QueryParameters(dqKey, new TimeSeriesData(new JSONObject().put("key2", 10.1))),
                new MatrixSketchingParameters(), Storage.REDIS).toJSON().getJSONObject(0);
        assertTrue(normal.isEmpty(), "the flagged value was not absorbed into key2's statistics: " + normal);
    }
}
