/*
 * Exercises the decision tree through its trainer, its query and its one-call executor, and also
 * directly through DecisionTreeBuilder. Training data comes from a 10 by 4 grid built by data(),
 * and each key is then used to query, delete and query again, with checks on the results and
 * status codes. Models are kept under Storage.REDIS, except in one test that uses Storage.STRATUS
 * and deletes the local model folder before querying. The random forest tests import the public
 * data() and predictions() helpers.
 */
package com.norvatia.ml.algo.decisiontree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The class is public so its static helpers can be imported from another package.
 */
public class DecisionTreeTest {

    /** Rows (x, y) on a grid; the class is 1 where x > 4, the continuous target is 3x + 1. */
    public static LabelledData data(boolean classes, double[]... queryPoints) {
        // The grid gives 40 rows, 20 with x of 5 or more and 20 below, so the two classes are
        // balanced; for regression, x = 7 gives the target 22.
        ArrayList<ArrayList<Double>> features = new ArrayList<>();
        ArrayList<Double> target = new ArrayList<>();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 4; y++) {
                features.add(new ArrayList<>(List.of((double) x, (double) y)));
                target.add(classes ? (x > 4 ? 1.0 : 0.0) : 3.0 * x + 1);
            }
        }
        // With no query points the query list is empty, which is how the training calls pass their
        // data.
        ArrayList<ArrayList<Double>> query = new ArrayList<>();
        for (double[] point : queryPoints) {
            query.add(new ArrayList<>(Arrays.asList(point[0], point[1])));
        }
        return new LabelledData(features, target, query);
    }

    static ModelKey key(String modelId) throws MLException {
        return new ModelKey(Algorithm.getAlgorithm("decisiontree"), "user1", modelId);
    }

    /**
     * The result's first object holds the predictions under one of two key spellings, with or
     * without a trailing colon, so the helper checks which one is present.
     */
    public static JSONArray predictions(JSONArray result) {
        JSONObject first = result.getJSONObject(0);
        return first.getJSONArray(first.has("QueryResults:") ? "QueryResults:" : "QueryResult");
    }

    @Test
    void trainsAndQueriesAClassifierAndARegressor() throws MLException {
        // ORDINAL selects classification, and the trained response echoes the model id.
        JSONObject trained = new DTreeTrainer().train(new TrainerParameters(key("dt-class"), data(true)),
                new DTreeParameters(new JSONObject().put("targetType", "ORDINAL")), Storage.REDIS);
        assertEquals("dt-class", trained.getString("modelId"));
        // Point (1,2) has x below 5 and point (8,1) has x above it, so the expected classes are 0
        // and 1.
        JSONArray result = new DTreeQuery().query(new QueryParameters(key("dt-class"), data(true, new double[]{1, 2}, new double[]{8, 1})),
                new DTreeParameters(), Storage.REDIS).toJSON();
        assertEquals(List.of(0.0, 1.0), predictions(result).toList());
        // The grid is split cleanly by x, so the test expects every training row to be classified
        // correctly.
        assertEquals(100.0, result.getJSONObject(0).getDouble("TrainngPointsAccuracy:"), 1e-9);

        DTreeParameters regression = new DTreeParameters(new JSONObject().put("targetType", "CONTINUOUS"));
        new DTreeTrainer().train(new TrainerParameters(key("dt-reg"), data(false)), regression, Storage.REDIS);
        JSONArray estimate = new DTreeQuery().query(new QueryParameters(key("dt-reg"), data(false, new double[]{7, 3})), regression, Storage.REDIS).toJSON();
        // 3·7+1 = 22, and the tolerance of 3 equals one step of x in either direction.
        assertEquals(22.0, predictions(estimate).getDouble(0), 3.0);
    }

    @Test
    void aTreeAnswersItsOwnTrainingRowsAndItsLeavesTakeTheMostCommonClass() throws MLException {
        // Every row has the same first feature, 7, so only the second feature, 0 to 9, can
        // separate the classes.
        ArrayList<ArrayList<Double>> features = new ArrayList<>();
        ArrayList<Double> target = new ArrayList<>();
        for (int x = 0; x < 10; x++) {
            features.add(new ArrayList<>(List.of(7.0, (double) x)));
            target.add(x > 4 ? 1.0 : 0.0);
        }
        DecisionTreeBuilder builder = new DecisionTreeBuilder();
        DecisionTree tree = builder.train(DecisionTreeBuilder.TargetType.ORDINAL, features, target, 2, 100);
        // Querying the training rows must return their own targets: 0 for values up to 4 and 1
        // above.
        assertEquals(target, builder.query(tree, DecisionTreeBuilder.TargetType.ORDINAL, features));

        // There are three 1s, two 2s and two 3s, so no label has a majority, yet 1 is the most
        // frequent with 3 of 7.
        ArrayList<Double> noMajority = new ArrayList<>(List.of(1.0, 1.0, 1.0, 2.0, 2.0, 3.0, 3.0));
        // The first seven rows are copied into a new list to match the seven labels.
        DecisionTree leaf = builder.train(DecisionTreeBuilder.TargetType.ORDINAL, new ArrayList<>(features.subList(0, 7)), noMajority, 100, 100);
        assertEquals(List.of(1.0), builder.query(leaf, DecisionTreeBuilder.TargetType.ORDINAL, new ArrayList<>(List.of(new ArrayList<>(List.of(7.0, 3.0))))));
    }

    @Test
    void executesInOneCall() throws MLException {
        // The executor trains and queries without a stored key; point (9,0) has x above 4, so
        // class 1 is expected.
        JSONArray result = new DTreeExecutor().execute(data(true, new double[]{9, 0}), new DTreeParameters(), "decisiontree").toJSON();
        assertEquals(List.of(1.0), predictions(result).toList());
    }

    @Test
    void refusesQueriesThatDoNotFitTheModel() throws MLException {
        new DTreeTrainer().train(new TrainerParameters(key("dt-refuse"), data(true)), new DTreeParameters(), Storage.REDIS);
        // A query row with three features, against a model trained on two, must be refused;
        // features and target are null because only query rows are given.
        LabelledData threeFeatures = new LabelledData(null, null, new ArrayList<>(List.of(new ArrayList<>(List.of(1.0, 2.0, 3.0)))));
        assertThrows(MLException.class, () -> new DTreeQuery().query(new QueryParameters(key("dt-refuse"), threeFeatures), new DTreeParameters(), Storage.REDIS));
        // The same model id under the randomforest algorithm is refused with BAD_REQUEST by the
        // decision tree query.
        ModelKey forest = new ModelKey(Algorithm.getAlgorithm("randomforest"), "user1", "dt-refuse");
        MLException mismatch = assertThrows(MLException.class, () -> new DTreeQuery().query(new QueryParameters(forest, data(true, new double[]{1, 1})), new DTreeParameters(), Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, mismatch.getStatusCode());

        // After deletion the query reports MODEL_NOT_FOUND rather than a generic failure.
        new DTreeTrainer().delete(key("dt-refuse"), new DTreeParameters(), Storage.REDIS);
        MLException missing = assertThrows(MLException.class, () -> new DTreeQuery().query(new QueryParameters(key("dt-refuse"), data(true, new double[]{1, 1})), new DTreeParameters(), Storage.REDIS));
        assertEquals(StatusCode.MODEL_NOT_FOUND, missing.getStatusCode());
    }

    @Test
    void refusesBadParameterValues() {
        // Each bad value fails while the parameters are built, before any training: a depth of 0,
        // a non-numeric minSampleSplit whose name must appear in the message, and the target type
        // NOMINAL.
        MLException depth = assertThrows(MLException.class, () -> new DTreeParameters(new JSONObject().put("maxDepth", 0)));
        assertEquals(StatusCode.BAD_REQUEST, depth.getStatusCode());
        MLException unparsable = assertThrows(MLException.class, () -> new DTreeParameters(new JSONObject().put("minSampleSplit", "two")));
        assertEquals(StatusCode.BAD_REQUEST, unparsable.getStatusCode());
        assertTrue(unparsable.getMessage().contains("minSampleSplit"));
        assertThrows(MLException.class, () -> new DTreeParameters(new JSONObject().put("targetType", "NOMINAL")));
        assertThrows(MLException.class, () -> Algorithm.getAlgorithm("svm"));
    }

    @Test
    void aStratusModelComesBackFromTheRemoteStore() throws MLException {
        new DTreeTrainer().train(new TrainerParameters(key("dt-remote"), data(true)), new DTreeParameters(), Storage.STRATUS);
        // Removing the local model folder makes the query load the model from the remote store.
        FileUtils.deleteDirectory(MLFiles.getModelFolderPath("dt-remote"));
        JSONArray result = new DTreeQuery().query(new QueryParameters(key("dt-remote"), data(true, new double[]{6, 2})), new DTreeParameters(), Storage.STRATUS).toJSON();
        assertEquals(List.of(1.0), predictions(result).toList());

        // After a STRATUS delete, the next query must throw.
        new DTreeTrainer().delete(key("dt-remote"), new DTreeParameters(), Storage.STRATUS);
        assertThrows(MLException.class, () -> new DTreeQuery().query(new QueryParameters(key("dt-remote"), data(true, new double[]{6, 2})), new DTreeParameters(), Storage.STRATUS));
    }
}
