/*
 * Trains, queries and deletes random forest models with the same flow as the decision tree tests,
 * reusing their grid data() and predictions() helpers under Storage.REDIS. It also checks the
 * forest's vote over hand-built trees and the one-call executor.
 */
package com.norvatia.ml.algo.randomforest;

import static com.norvatia.ml.algo.decisiontree.DecisionTreeTest.data;
import static com.norvatia.ml.algo.decisiontree.DecisionTreeTest.predictions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RandomForestTest {

    static ModelKey key(String modelId) throws MLException {
        return new ModelKey(Algorithm.getAlgorithm("randomforest"), "user1", modelId);
    }

    @Test
    void trainsQueriesAndDeletesAClassifierAndARegressor() throws MLException {
        // With nine trees, point (0,1) falls in the class with x below 5 and point (9,2) in the
        // other.
        RandomForestParameters classification = new RandomForestParameters(new JSONObject().put("numTrees", 9));
        new RandomForestTrainer().train(new TrainerParameters(key("rf-class"), data(true)), classification, Storage.REDIS);
        JSONArray classes = new RandomForestQuery().query(new QueryParameters(key("rf-class"), data(true, new double[]{0, 1}, new double[]{9, 2})), classification, Storage.REDIS).toJSON();
        assertEquals(List.of(0.0, 1.0), predictions(classes).toList());

        RandomForestParameters regression = new RandomForestParameters(new JSONObject().put("numTrees", 9).put("targetType", "CONTINUOUS"));
        new RandomForestTrainer().train(new TrainerParameters(key("rf-reg"), data(false)), regression, Storage.REDIS);
        JSONArray estimate = new RandomForestQuery().query(new QueryParameters(key("rf-reg"), data(false, new double[]{5, 1})), regression, Storage.REDIS).toJSON();
        // 3·5+1 = 16, and the tolerance of 4 is wider than the 3 used for a single tree.
        assertEquals(16.0, predictions(estimate).getDouble(0), 4.0);

        // After deletion, the same query must throw.
        new RandomForestTrainer().delete(key("rf-reg"), regression, Storage.REDIS);
        assertThrows(MLException.class, () -> new RandomForestQuery().query(new QueryParameters(key("rf-reg"), data(false, new double[]{5, 1})), regression, Storage.REDIS));
    }

    @Test
    void theForestAnswersTheMostCommonVote() throws MLException {
        ArrayList<ArrayList<Double>> features = new ArrayList<>();
        // These are four one-feature rows; each tree below is trained on a constant target, so it
        // can only answer that one value.
        for (int x = 0; x < 4; x++) {
            features.add(new ArrayList<>(List.of((double) x)));
        }
        List<TreeNode> trees = new ArrayList<>();
        for (double vote : List.of(1.0, 1.0, 1.0, 2.0, 2.0, 3.0, 3.0)) {
            ArrayList<Double> target = new ArrayList<>(java.util.Collections.nCopies(4, vote));
            // The trees use the same 100, 100 arguments as the no-majority case in
            // DecisionTreeTest, and only each tree's root is kept for the forest.
            trees.add(new DecisionTreeBuilder().train(DecisionTreeBuilder.TargetType.ORDINAL, features, target, 100, 100).getDecisionTreeRoot());
        }
        // The votes are 1, 1, 1, 2, 2, 3, 3, so 1 wins with 3 of 7 even though it has no majority.
        assertEquals(List.of(1.0), new RandomForestClassification().randomForestQuery(new ArrayList<>(features.subList(0, 1)), trees));
    }

    @Test
    void executesInOneCall() throws MLException {
        // With default parameters, point (2,3), which has x below 5, is classed as 0.
        JSONArray result = new RandomForestExecutor().execute(data(true, new double[]{2, 3}), new RandomForestParameters(), "randomforest").toJSON();
        assertEquals(List.of(0.0), predictions(result).toList());
    }
}
