/*
 * Answers prediction requests against a saved decision tree. It reads the model id and query
 * points from the request and loads the tree from its model file with KryoWrapper. It then checks
 * the input against what the tree recorded at training and runs DecisionTreeBuilder.query with the
 * requested target type. The returned QueryResult carries the predictions plus the training
 * accuracy or RMSE stored in the tree, chosen by whether the requested type is ORDINAL.
 */
package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder.TargetType;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;

public class DTreeQuery extends Query {

    /*
        queryResults : predicted outcome of queries 
        @queryParameters includes modelKey and Data(querypoints)
    */
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        
        // Taking modelId from QueryParameters
        String modelId = queryParameters.getModelKey().getModelId();
        
        // Getting queryFeatures from query File
        ArrayList<ArrayList<Double>> queryFeatures = ((LabelledData) queryParameters.getData()).getQueryPoints();
                
        // Loading the trained DecisionTree model from its file
        DecisionTree tree = (DecisionTree) KryoWrapper.fileToObject(MLFiles.getDecisionTreeModelPath(modelId), DecisionTree.class);

        // Empty query points are rejected before the width check below, which reads row 0 and
        // would otherwise throw IndexOutOfBoundsException.
        if (queryFeatures.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, "Query Data is Empty.. Kindly give Query File to perform query operation...", null);
        }
        // If queryFeatures size is not equal to tree training feature size, this query Method goes into error message
        if (queryFeatures.get(0).size() != tree.getNoOfTrainFeatures()) {
            // Only row 0's width is compared with the feature count saved in the tree. Later rows
            // are not checked here.
            throw new MLException("Training Data's No. of features does not match with Query Data !", null);
        }
        
        // The stored metric is used to infer the model's kind: a non-zero accuracy marks a
        // classification tree, so a CONTINUOUS request fails. A tree whose stored metrics are both
        // exactly 0 passes both checks whatever type is requested.
        if(tree.getClassificationAccuracy() != 0) {
            if(((DTreeParameters) algorithmParameters).getTargetType().equals(TargetType.CONTINUOUS)) {
                throw new MLException("TargetType of query points parameters does not match with Trained Model parameters", null);
            }
        }
        
        // Likewise, a non-zero RMSE marks a regression tree, so an ORDINAL request is refused.
        if(tree.getRegressionRMSE() != 0) {
            if(((DTreeParameters) algorithmParameters).getTargetType().equals(TargetType.ORDINAL)) {
                throw new MLException("TargetType of query points parameters does not match with Trained Model parameters", null);
            }
        }
       
        // query method returns object type of ArrayList<Double>
        DecisionTreeBuilder dTreeBuilder = new DecisionTreeBuilder();
        // The requested type, now consistent with the stored metric, decides how query turns tree
        // leaves into predictions.
        TargetType targetType = ((DTreeParameters) algorithmParameters).getTargetType();
        QueryResult queryResult = new QueryResult()
                .setQueryResults(dTreeBuilder.query(tree, targetType, queryFeatures));
        
        // ORDINAL reports the saved accuracy. Any other type falls through to the saved RMSE.
        if(((DTreeParameters) algorithmParameters).getTargetType().equals(TargetType.ORDINAL)) {
            queryResult.setClassificationAccuracy(tree.getClassificationAccuracy());
            return queryResult;
        }
        
        queryResult.setRegressionRMSE(tree.getRegressionRMSE());
        
        return queryResult;
    }
}
