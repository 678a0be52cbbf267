package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder.TargetType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

/**
 * Runs a decision tree directly on labelled data, either returning the model or predicting query
 * points and scoring the tree on its own training data.
 */
public class DTreeExecutor extends Executor {

    /**
     * This method is used to execute an algorithm
     *
     * @return model
     */
    public DecisionTree executeAlgorithm(LabelledData data, DTreeParameters dtreeParameters) throws MLException {

        ArrayList<ArrayList<Double>> features = data.getFeatures();
        ArrayList<Double> target = data.getTarget();
        int minSampleSplit = dtreeParameters.getMinSampleSplit();
        int maxDepth = dtreeParameters.getMaxDepth();
        TargetType targetType = dtreeParameters.getTargetType();

        // This overload only builds the tree through train; it neither queries nor scores.
        return new DecisionTreeBuilder().train(targetType, features, target, minSampleSplit, maxDepth);

    }

    /**
     * executeAlgorithm method is used to execute an algorithm
     *
     * @param data is instance file which consist of trainingPoints,
     * trainingLabels and queryPoints
     * @param algorithmParameters are configuration parameters of an algorithm
     * chosen by user
     * @param modelType is a unique identifier which identifies an algorithm
     * chosen by user
     * @return It is instance of QueryResult file which consist of
     * predictedValues and either the classification accuracy or the
     * rootMeanSquaredError on the training data
     */
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {

        ArrayList<ArrayList<Double>> features = ((LabelledData) data).getFeatures();        // holds the feature Doubles
        // This is the same feature list as above. It is used to score the tree against the
        // training target.
        ArrayList<ArrayList<Double>> trainingFeatures = ((LabelledData) data).getFeatures();
        ArrayList<Double> target = ((LabelledData) data).getTarget();               // holds the target Doubles
        int minSampleSplit = ((DTreeParameters) algorithmParameters).getMinSampleSplit();
        int maxDepth = ((DTreeParameters) algorithmParameters).getMaxDepth();
        TargetType targetType = ((DTreeParameters) algorithmParameters).getTargetType();

        DecisionTreeBuilder decisionTreeBuilder = new DecisionTreeBuilder();

        // This path builds the tree with treeBuilder, whereas the other overload and DTreeTrainer
        // use train.
        DecisionTree tree = decisionTreeBuilder.treeBuilder(targetType, features, target, minSampleSplit, maxDepth);

        ArrayList<Double> trainingTarget = ((LabelledData) data).getTarget();
        ArrayList<ArrayList<Double>> queryPoints = ((LabelledData) data).getQueryPoints();

        ArrayList<Double> queryPrediction = decisionTreeBuilder.query(tree, targetType, queryPoints);

        QueryResult result = new QueryResult().setQueryResults(queryPrediction);

        // Only one metric is set. ORDINAL gets classification accuracy and returns early; every
        // other type falls through to RMSE.
        if(targetType.equals(TargetType.ORDINAL)) {
            double classificationAccuracy = decisionTreeBuilder.classificationAccuracy(decisionTreeBuilder.query(tree, TargetType.ORDINAL, trainingFeatures), trainingTarget);
            result.setClassificationAccuracy(classificationAccuracy);
            return result;
        }

        // Non-ORDINAL types are re-queried as CONTINUOUS, whatever value targetType holds.
        double regressionValue = decisionTreeBuilder.regressionRMSE(decisionTreeBuilder.query(tree, TargetType.CONTINUOUS, trainingFeatures), trainingTarget);
        result.setRegressionRMSE(regressionValue);
        return result;
    }

    /**
     * There is no pre-execution step for decision trees.
     */
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
        
    }
}
