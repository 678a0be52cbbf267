/*
 * Trains, appends to and queries forecast models through ForecastTrainer and ForecastQuery, using
 * hourly rows from ForecastTest. It runs first against Storage.REDIS and Storage.STRATUS, then
 * through the list-based train and query calls with retain set. The assertions assume that row i
 * has the timestamp 1_700_000_000_000 plus i hours, so each check names the first hour after the
 * last row given.
 */
package com.norvatia.ml.timeseries.forecast;

import static com.norvatia.ml.timeseries.forecast.ForecastTest.HOUR;
import static com.norvatia.ml.timeseries.forecast.ForecastTest.column;
import static com.norvatia.ml.timeseries.forecast.ForecastTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastModelTest {

    /**
     * Both storage tests share this method, and its steps must run in order: delete, train on rows
     * 0 to 71, append rows 72 to 95, then query with rows 96 to 119.
     */
    static void trainUpdateQuery(Storage storage, String modelId) throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("forecast"), "user1", modelId);
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 12));
        // Deleting first clears any model that an earlier run left under this key.
        new ForecastTrainer().delete(key, parameters, storage);
        new ForecastTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(0, 72, false))), parameters, storage);
        new ForecastTrainer().update(new TrainerParameters(key, new TimeSeriesData(rows(72, 24, false))), parameters, UpdateType.APPEND, storage);
        // Appending rows 10 to 14, which are older than what is stored, is refused with
        // BAD_REQUEST.
        MLException older = assertThrows(MLException.class, () -> new ForecastTrainer().update(
                new TrainerParameters(key, new TimeSeriesData(rows(10, 5, false))), parameters, UpdateType.APPEND, storage));
        assertEquals(StatusCode.BAD_REQUEST, older.getStatusCode());
        if (storage == Storage.STRATUS) {
            // For STRATUS the local folder is removed, so the query must load the model from the
            // remote store.
            FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        }

        JSONArray result = new ForecastQuery().query(new QueryParameters(key, new TimeSeriesData(rows(96, 24, false))), parameters, storage).toJSON();
        JSONObject forecast = column(result, 1).getJSONObject("forecast");
        // The forecast map read from the result must hold one entry for each of the 12 requested
        // steps, keyed by timestamp strings.
        assertEquals(12, forecast.length());
        // Hour 120 follows hour 119, the last query row, so the forecast starts after both the
        // stored data and the new data.
        assertEquals(true, forecast.has(String.valueOf(1_700_000_000_000L + 120 * HOUR)), "forecast follows the stored and the new rows");
    }

    @Test
    void trainsUpdatesAndQueriesAStoredSeries() throws MLException {
        trainUpdateQuery(Storage.REDIS, "forecast-local");
    }

    @Test
    void aStoredSeriesComesBackFromTheRemoteStore() throws MLException {
        trainUpdateQuery(Storage.STRATUS, "forecast-remote");
    }

    @Test
    void cachesASingleSeriesBetweenQueries() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("forecast"), "user1", "forecast-cache");
        // With retain set, the series is expected to be held in a cache that fetchCache reads at
        // the end.
        ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 12).put("retain", true));
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        ArrayList<Long> nextTimestamps = new ArrayList<>();
        ArrayList<Double> next = new ArrayList<>();
        for (String row : rows(0, 120, false)) {
            // The first 96 rows feed training and the other 24 feed the query.
            boolean later = timestamps.size() >= 96;
            (later ? nextTimestamps : timestamps).add(Long.parseLong(row.split(",")[0]));
            (later ? next : series).add(Double.parseDouble(row.split(",")[1]));
        }
        Forecast trained = new ForecastTrainer().train(timestamps, series, parameters, key);
        assertEquals(12, trained.getForecast().length());
        Forecast queried = new ForecastQuery().query(nextTimestamps, next, parameters, key);
        assertEquals(12, queried.getForecast().length());
        assertEquals(true, queried.getForecast().has(String.valueOf(1_700_000_000_000L + 120 * HOUR)));
        // The cache's last timestamp is hour 119, so it holds the queried rows as well as the
        // trained ones.
        assertEquals(1_700_000_000_000L + 119 * HOUR, new ForecastQuery().fetchCache(key).getLastTimestamp());
    }
}
