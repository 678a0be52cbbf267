/*
 * Trains and queries machinefailure models with MachineFailureTrainer and MachineFailureQuery, in
 * Redis and in the remote store, and checks the explanations QueryResult builds. Training uses 240
 * steady hourly rows with one labelled outage. In the query window the temperature climbs from
 * hour 252, and only that column is expected to get explanations. trainQueryDelete also checks a
 * query of the wrong width and a query after delete, both expected to fail as bad requests.
 */
package com.norvatia.ml.timeseries.outageprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.outageprediction.machinefailure.MachineFailureParameters;
import com.norvatia.ml.timeseries.outageprediction.machinefailure.MachineFailureQuery;
import com.norvatia.ml.timeseries.outageprediction.machinefailure.MachineFailureTrainer;
import com.norvatia.ml.timeseries.outageprediction.machinefailure.QueryResult;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MachineFailureTest {

    /**
     * Fixed start in epoch milliseconds and one hour in milliseconds.
     */
    static final long START = 1_700_000_000_000L, HOUR = 3_600_000L;

    /** Hourly rows "ts,temperature,pressure"; from `driftFrom` on the temperature climbs fast. */
    static List<String> rows(int from, int count, int driftFrom) {
        Random random = new Random(from);
        List<String> rows = new ArrayList<>();
        for (int t = from; t < from + count; t++) {
            // Before driftFrom the temperature is 50 plus noise; from then on it adds 5 an hour,
            // so four hours in it is up 20. Passing Integer.MAX_VALUE gives a series with no
            // drift.
            double temperature = 50 + random.nextGaussian() + (t >= driftFrom ? 5.0 * (t - driftFrom) : 0);
            rows.add((START + t * HOUR) + "," + temperature + "," + (30 + random.nextGaussian()));
        }
        return rows;
    }

    static MachineFailureParameters parameters() throws MLException {
        // Outage window of 12 and one training outage at hour 50, labelled "[0]". Each call builds
        // a fresh parameters object.
        return new MachineFailureParameters(new JSONObject().put("outageWindow", 12)
                .put("outagesInTraining", new JSONObject().put(String.valueOf(START + 50 * HOUR), "[0]")));
    }

    static void trainQueryDelete(Storage storage, String modelId) throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("machinefailure"), "user1", modelId);
        JSONObject trained = new MachineFailureTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(0, 240, Integer.MAX_VALUE))), parameters(), storage);
        assertEquals(modelId, trained.getString("modelId"));
        // For the remote store the local model folder is removed after training, so the query that
        // follows runs without it.
        if (storage == Storage.STRATUS) {
            FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        }

        // Queries hours 240-263 with drift from hour 252. The first result element holds one
        // object per column, keyed from "0".
        JSONObject result = new MachineFailureQuery().query(new QueryParameters(key, new TimeSeriesData(rows(240, 24, 252))), parameters(), storage)
                .toJSON().getJSONObject(0);
        JSONObject temperature = result.getJSONObject("0").getJSONObject("explanations");
        assertTrue(temperature.length() > 0, result.toString());
        // Takes the first explanation whatever its key. It must carry a severity ratio, the slope
        // at the outage time and a mitigation time.
        JSONObject outage = temperature.getJSONObject(temperature.keys().next());
        assertTrue(outage.has("severityRatio") && outage.has("targetSlopeAtTimeOfOutage") && outage.has("mitigationTime"), outage.toString());
        assertEquals(0, result.getJSONObject("1").getJSONObject("explanations").length(), "the pressure holds steady");

        // A single row with one value, where training had two columns, is expected to be refused.
        MLException width = assertThrows(MLException.class, () -> new MachineFailureQuery().query(new QueryParameters(key,
                new TimeSeriesData(List.of((START + 300 * HOUR) + ",1.0"))), parameters(), storage));
        assertEquals(StatusCode.BAD_REQUEST, width.getStatusCode());

        // After delete, querying the same key is expected to fail as a bad request.
        new MachineFailureTrainer().delete(key, parameters(), storage);
        MLException missing = assertThrows(MLException.class, () -> new MachineFailureQuery().query(new QueryParameters(key,
                new TimeSeriesData(rows(264, 24, Integer.MAX_VALUE))), parameters(), storage));
        assertEquals(StatusCode.BAD_REQUEST, missing.getStatusCode());
    }

    @Test
    void outagesAtTheEdgesAndMultivariateResultsAreExplained() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("machinefailure"), "user1", "failure-edges");
        // Outages at the first and last training hours (0 and 239), both labelled "[]". Training
        // with them is expected to complete without throwing.
        MachineFailureParameters edges = new MachineFailureParameters(new JSONObject().put("outageWindow", 12)
                .put("outagesInTraining", new JSONObject().put(String.valueOf(START), "[]").put(String.valueOf(START + 239 * HOUR), "[]")));
        new MachineFailureTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(0, 240, Integer.MAX_VALUE))), edges, Storage.REDIS);

        // Builds a QueryResult directly: one value, statistics over three values, and one
        // timestamp. Here "explanations" is read as an array, and the entry for START must carry
        // its distance from the mean and from both bounds.
        QueryResult multivariate = new QueryResult(new ArrayList<>(List.of(2.0)), new ArrayList<>(List.of(new BasicStatistics(new double[] {0.1, 0.2, 0.3}))),
                new long[] {START}, 2, 12);
        JSONObject explained = multivariate.toJSON().getJSONObject(0).getJSONArray("explanations").getJSONObject(0).getJSONObject(String.valueOf(START));
        assertTrue(explained.has("distanceFromMean") && explained.has("distanceFromLowerBound") && explained.has("distanceFromUpperBound"), explained.toString());
    }

    @Test
    void predictsFailuresWithAModelInRedis() throws MLException {
        trainQueryDelete(Storage.REDIS, "failure-redis");
    }

    @Test
    void predictsFailuresWithAModelInTheRemoteStore() throws MLException {
        trainQueryDelete(Storage.STRATUS, "failure-remote");
    }

    @Test
    void refusesFewerThanFiveTrainingRows() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("machinefailure"), "user1", "failure-short");
        // Four rows, one fewer than the five the test name requires, are expected to be refused.
        MLException few = assertThrows(MLException.class, () -> new MachineFailureTrainer().train(
                new TrainerParameters(key, new TimeSeriesData(rows(0, 4, Integer.MAX_VALUE))), parameters(), Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, few.getStatusCode());
    }
}
