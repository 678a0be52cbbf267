/*
 * Runs the matrix sketching detector through a full model lifecycle. It trains on 200 generated
 * rows, then queries six rows whose fourth row breaks the relation between the columns. It then
 * appends, retrains, queries again and deletes the model, and a further query must fail. The same
 * sequence runs once against Redis and once against the remote store, each under its own model id.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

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
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MatrixSketchingTest {

    /** Rows "a,b,c" of three related measures: b is twice a, c is a plus five, give or take a little. */
    static List<String> rows(int from, int count) {
        // Seeding with from makes each window repeatable, and windows that start at different
        // points get different noise.
        Random random = new Random(from);
        List<String> rows = new ArrayList<>();
        for (int t = from; t < from + count; t++) {
            // The sine keeps a between 7 and 13 before noise, so b stays near 14 to 26 and c near
            // 12 to 18.
            double a = 10 + 3 * Math.sin(t / 5.0) + 0.1 * random.nextGaussian();
            rows.add(a + "," + (2 * a + 0.1 * random.nextGaussian()) + "," + (a + 5 + 0.1 * random.nextGaussian()));
        }
        return rows;
    }

    /** Normal rows with the fourth one broken: a and c at their highest while b is at its lowest. */
    static List<String> queryRows(int from) {
        List<String> rows = rows(from, 6);
        // With a at 13, b should be near 26; 14 is what an a of 7 would give, so only b departs
        // from the pattern, which is why the explanation check looks for a fall under b.
        rows.set(3, "13.0,14.0,18.0");
        return rows;
    }

    static JSONObject sent(com.norvatia.ml.wrapper.api.query.QueryResponse response) {
        // The response is written out as text and parsed back, so the checks see the first result
        // object as a caller receives it.
        return new JSONArray(response.toJSON().toString()).getJSONObject(0);
    }

    static void trainQueryUpdateDelete(Storage storage, String modelId) throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1", modelId);
        // The attribute order names the three columns, and those names become the keys under each
        // row's explanation.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("deepExplain", true)
                .put("attributeOrder", new JSONArray(List.of("a", "b", "c"))));
        new MatrixSketchingTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(0, 200))), parameters, storage);
        // Removing the local model folder makes the query run without the files that training left
        // on disk.
        if (storage == Storage.STRATUS) {
            FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
        }
        JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData(queryRows(200))), parameters, storage));
        assertTrue(result.getJSONArray("anomalyIndices").toList().contains(3), result.toString());
        assertTrue(result.getJSONObject("explanation").getJSONObject("3").getJSONObject("b").has("Fall"), result.toString());

        // Each window continues where the previous one stopped: query rows are 200 to 205, the
        // append covers 206 to 225, the retrain covers 226 to 325 and the second query starts at
        // 326.
        new MatrixSketchingTrainer().update(new TrainerParameters(key, new TimeSeriesData(rows(206, 20))), parameters, UpdateType.APPEND, storage);
        MatrixSketchingParameters retrain = new MatrixSketchingParameters(new JSONObject().put("retrain", true));
        new MatrixSketchingTrainer().update(new TrainerParameters(key, new TimeSeriesData(rows(226, 100))), retrain, UpdateType.RETRAIN, storage);
        result = sent(new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData(queryRows(326))), parameters, storage));
        assertTrue(result.getJSONArray("anomalyIndices").toList().contains(3), result.toString());

        new MatrixSketchingTrainer().delete(key, parameters, storage);
        assertThrows(MLException.class, () -> new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData(queryRows(200))), parameters, storage));
    }

    @Test
    void aModelKeptInRedis() throws MLException {
        trainQueryUpdateDelete(Storage.REDIS, "mx-redis");
    }

    @Test
    void aModelKeptInTheRemoteStore() throws MLException {
        trainQueryUpdateDelete(Storage.STRATUS, "mx-remote");
    }
}
