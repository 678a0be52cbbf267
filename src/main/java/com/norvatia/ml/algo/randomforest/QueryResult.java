/*
 * Holds the output of a random forest run (the per-query predictions plus training and out-of-bag
 * scores) and turns it into JSON for the response. Each chained setter returns this object, so a
 * caller can fill it in one expression. toJSON then writes either the accuracy pair or the RMSE
 * pair, never both.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse{
	/**
	 * Starts as an empty list rather than null, so toJSON has a list to convert even if setResults
	 * is never called.
	 */
	private ArrayList<Double> results = new ArrayList<>();
	private double classificationAccuracy;
	private double regressionRMSE;
	private double outOfBagClassificationAccuracy;
	private double outOfBagRegressionRMSE;
	
	public ArrayList<Double> getResults() {
		return results;
	}
	/**
	 * @param queryResults
	 * @return QueryResult - object of QueryResult type on which this method is called.
	 */
	public QueryResult setResults(ArrayList<Double> queryResults) {
		// Stores the caller's list itself, not a copy, so later changes to that list show up in
		// the JSON.
		this.results = queryResults;
		return this;
	}
	
	public double getClassificationAccuracy() {
		return classificationAccuracy;
	}
	/**
	 * @param classificationAccuracy
	 * @return QueryResult - object of QueryResult type on which this method is called.
	 */
	public QueryResult setClassificationAccuracy(double classificationAccuracy) {
		this.classificationAccuracy = classificationAccuracy;
		return this;
	}
	
	public double getRegressionRMSE() {
		return regressionRMSE;
	}
	/**
	 * @param regressionRMSE
	 * @return QueryResult - object of QueryResult type on which this method is called.
	 */
	public QueryResult setRegressionRMSE(double regressionRMSE) {
		this.regressionRMSE = regressionRMSE;
		return this;
	}
	public double getOutOfBagClassificationAccuracy() {
		return outOfBagClassificationAccuracy;
	}
	public QueryResult setOutOfBagClassificationAccuracy(double outOfBagClassificationAccuracy) {
		this.outOfBagClassificationAccuracy = outOfBagClassificationAccuracy;
		return this;
	}
	public double getOutOfBagRegressionRMSE() {
		return outOfBagRegressionRMSE;
	}
	public QueryResult setOutOfBagRegressionRMSE(double outOfBagRegressionRMSE) {
		this.outOfBagRegressionRMSE = outOfBagRegressionRMSE;
		return this;
	}
	@Override
	public JSONArray toJSON() {
		// The key set is chosen from classificationAccuracy alone. A regression run leaves it at
		// its default 0 and gets the RMSE keys, while any nonzero value gets the accuracy keys;
		// for example, 0.92 writes TrainingPointsAccuracy 0.92 alongside
		// OOBdataAccuracyPercentage.
		if(classificationAccuracy!=0) {
			return new JSONArray().put(
					new JSONObject()
					.put("QueryResult", JsonConverstionUtils.listToJson(results))
					.put("TrainingPointsAccuracy",classificationAccuracy)
					.put("OOBdataAccuracyPercentage",outOfBagClassificationAccuracy)
				);
		}
		else {
			return new JSONArray().put(
					new JSONObject()
					.put("QueryResult", JsonConverstionUtils.listToJson(results))
					.put("TrainingPointsRMSE",regressionRMSE)
					.put("OOBdataRMSE",outOfBagRegressionRMSE)
				);
			
		}
	}
}
