/*
 * Runs one random forest request end to end. It picks classification or regression from the target
 * type, builds the forest from the labelled data, predicts the data's query points with that same
 * forest, and packs the predictions and scores into a QueryResult. preExecutorProcess does nothing
 * here.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

public class RandomForestExecutor extends Executor{

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {
		
		QueryResult result = new QueryResult();
		ArrayList<ArrayList<Double>>queryFeatures  = ((LabelledData)data).getQueryPoints();
		// Only ORDINAL goes to classification; every other target type is built as regression.
		// Only the scores of the chosen kind are set on the result, and toJSON relies on this to
		// pick its keys.
		if(((RandomForestParameters)algorithmParameters).getTargetType().equals(DecisionTreeBuilder.TargetType.ORDINAL)) {
			RandomForest rfclassifier = new RandomForestClassification();
			rfclassifier.randomForestBuilder((LabelledData) data, algorithmParameters);
			ArrayList<Double> queryPrediction = rfclassifier.randomForestQuery(queryFeatures, rfclassifier);

			return result.setResults(queryPrediction)
					.setClassificationAccuracy(rfclassifier.getClassificationAccuracy())
					.setOutOfBagClassificationAccuracy(rfclassifier.getOutOfBagClassificationAccuracy());

		}else {
			RandomForest rfRegressor = new RandomForestRegression();
			rfRegressor.randomForestBuilder((LabelledData) data, algorithmParameters);
			ArrayList<Double> queryPrediction = rfRegressor.randomForestQuery(queryFeatures, rfRegressor);

			return result.setResults(queryPrediction)

					.setRegressionRMSE(rfRegressor.getRegressionRMSE())
					.setOutOfBagRegressionRMSE(rfRegressor.getOutOfBagregressionRMSE());

		}
	}
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {}

}
