/*
 * Tests the RPCA outlier detector directly and through its trainer and query classes. Direct calls
 * check three things: injected spikes and drops are found in the query window with their
 * direction, a trended series gets differenced, and default parameters survive a JSON round trip.
 * The lifecycle test trains and queries, then reads the stored rows back to check what was
 * retained and smoothed. It then appends and deletes, and runs once for Redis and once for the
 * remote store. A query on a model that was never trained must fail with MODEL_NOT_FOUND.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RPCATest {

    /** A daily season of 24 points with a little noise, from point `from` on. */
    static List<Double> seasonal(int from, int count) {
        Random random = new Random(from);
        List<Double> series = new ArrayList<>();
        for (int t = from; t < from + count; t++) {
            // Period 24 and amplitude 20 keep values between about 80 and 120, with noise of
            // standard deviation 1.
            series.add(100 + 20 * Math.sin(2 * Math.PI * t / 24) + random.nextGaussian());
        }
        return series;
    }

    static List<String> rows(List<Double> series) {
        List<String> rows = new ArrayList<>();
        series.forEach(value -> rows.add(String.valueOf(value)));
        return rows;
    }

    @Test
    void findsInjectedSpikesWithTheirDirection() throws MLException {
        List<Double> series = seasonal(0, 168);
        // The series spans seven periods and the last 24 points form the query window, so anomaly
        // indices count from point 144. The rise at 150 is reported as 6 among the upper
        // anomalies, and the drop at 160 as 16 among the lower ones.
        series.set(150, 300.0);
        series.set(160, 10.0);
        QueryResult result = new OutlierDetector().detectOutlier(series, new RPCAParameters().setQueryPoints(24));
        assertTrue(result.getAnomalies().contains(150 - 144), result.getAnomalies().toString());
        assertTrue(result.getAnomalies().contains(160 - 144), result.getAnomalies().toString());
        assertTrue(result.getUpperAnomalies().containsKey(6));
        assertTrue(result.getLowerAnomalies().containsKey(16));
        // Expected values cover the whole series, not only the query window.
        assertEquals(168, result.getExpectedValues().length);
    }

    @Test
    void readsAnyListAndKeepsTwoDropsInARow() throws MLException {
        List<Double> series = seasonal(0, 168);
        series.set(160, 10.0);
        series.set(161, 10.0);
        // List.copyOf gives an unmodifiable list, so the call fails here if the detector writes
        // into its input. The drops at 160 and 161 land on 16 and 17, and both must be reported,
        // not just the first.
        QueryResult result = new OutlierDetector().detectOutlier(List.copyOf(series), false, false, false, false, false, false,
                144, 24, 5, 7, 0, 0, 0, 0);
        assertTrue(result.getLowerAnomalies().containsKey(16) && result.getLowerAnomalies().containsKey(17), result.getAnomalies().toString());

        // A default parameter object written to JSON and read back still has zero query points.
        RPCAParameters reloaded = new RPCAParameters(new RPCAParameters().toJSON());
        assertEquals(0, reloaded.getQueryPoints());
    }

    @Test
    void differencesATrendedSeriesWhenTheTestAsks() throws MLException {
        List<Double> series = new ArrayList<>();
        Random random = new Random(9);
        double level = 0;
        // Each step adds 1 plus unit noise, making a random walk with drift. The 60 added at point
        // 110 is index 10 of the last 20 points.
        for (int t = 0; t < 120; t++) {
            level += 1 + random.nextGaussian();
            series.add(level);
        }
        series.set(110, series.get(110) + 60);
        QueryResult result = new OutlierDetector().detectOutlier(series, new RPCAParameters().setDoADFT(true).setQueryPoints(20));
        assertTrue(result.isDifferenced());
        assertTrue(result.getAnomalies().contains(10), result.getAnomalies().toString());
    }

    static void trainQueryUpdateDelete(Storage storage, String modelId) throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("ad"), "user1", modelId);
        RPCAParameters parameters = new RPCAParameters(new JSONObject().put("retain", true).put("smoothen", true));
        new RPCATrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(seasonal(0, 144)))), parameters, storage);
        if (storage == Storage.STRATUS) {
            FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        }
        List<Double> next = seasonal(144, 24);
        next.set(5, 250.0);
        QueryResult result = (QueryResult) new RPCAQuery().query(new QueryParameters(key, new TimeSeriesData(rows(next))), parameters, storage);
        assertTrue(result.getAnomalies().contains(5), result.getAnomalies().toString());
        assertTrue(result.toJSON().getJSONObject(0).getJSONObject("upperAnomalies").has("5"));

        // Redis keeps the model data as a list under the key's Redis key, while the remote store's
        // copy is read from the model data file.
        List<String> kept = storage == Storage.REDIS ? Redis.getCluster().lrange(key.generateRedisKey(), 0, -1)
                : FileUtils.convertFileToList(MLFiles.getModelDataFilePath(modelId));
        // The 144 training points plus the 24 queried ones are kept because retain is set. The
        // spike sits at 144 + 5 = 149, and with smoothen set it is stored below 150 instead of as
        // 250.
        assertEquals(168, kept.size());
        assertTrue(Double.parseDouble(kept.get(149)) < 150, "the retained spike is smoothed to " + kept.get(149));

        new RPCATrainer().update(new TrainerParameters(key, new TimeSeriesData(rows(seasonal(168, 24)))), parameters, UpdateType.APPEND, storage);
        kept = storage == Storage.REDIS ? Redis.getCluster().lrange(key.generateRedisKey(), 0, -1)
                : FileUtils.convertFileToList(MLFiles.getModelDataFilePath(modelId));
        // The 168 kept rows plus 24 appended ones give 192.
        assertEquals(192, kept.size());

        new RPCATrainer().delete(key, parameters, storage);
        assertThrows(MLException.class, () -> new RPCAQuery().query(new QueryParameters(key, new TimeSeriesData(rows(next))), parameters, storage));
    }

    @Test
    void aModelKeptInRedis() throws MLException {
        // Clearing the list first keeps rows from an earlier run out of the list sizes checked in
        // the lifecycle.
        Redis.getCluster().del(new ModelKey(Algorithm.getAlgorithm("ad"), "user1", "rpca-redis").generateRedisKey());
        trainQueryUpdateDelete(Storage.REDIS, "rpca-redis");
    }

    @Test
    void aModelKeptInTheRemoteStore() throws MLException {
        trainQueryUpdateDelete(Storage.STRATUS, "rpca-remote");
    }

    @Test
    void refusesAQueryOnAModelThatDoesNotExist() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("ad"), "user1", "rpca-none");
        // No model was ever trained under this id, so the query has nothing to load.
        MLException missing = assertThrows(MLException.class, () -> new RPCAQuery().query(new QueryParameters(key,
                new TimeSeriesData(rows(seasonal(0, 10)))), new RPCAParameters(), Storage.REDIS));
        assertEquals(StatusCode.MODEL_NOT_FOUND, missing.getStatusCode());
    }
}
