package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This result contain prediction values and
 * accuracy of the training data.
 *
 */

public class QueryResult implements QueryResponse {

	private ArrayList<Double> queryResults = new ArrayList<Double>();
	/**
	 * Primitive fields default to 0, so the getters never return null. Passing null to a setter
	 * fails on unboxing.
	 */
	private double classificationAccuracy;
	private double regressionRMSE;


	/**
	 * @return query result
	 */
	public ArrayList<Double> getQueryResults() {
		return queryResults;
	}



	/**
	 * 
	 * @param queryResults
	 * @return QueryResult
	 */
	public QueryResult setQueryResults(ArrayList<Double> queryResults) {
		this.queryResults = queryResults;
		return this;
	}

	/**
	 * @return classification accuracy of training dataset 
	 */
	public Double getClassificationAccuracy() {
		return classificationAccuracy;
	}

	
	/**
	 * 
	 * @param classificationAccuracy
	 * @return QueryResult
	 */
	public QueryResult setClassificationAccuracy(Double classificationAccuracy) {
		this.classificationAccuracy = classificationAccuracy;
		return this;
	}

	/**
	 * @return regression rmse for training dataset
	 */
	public Double getRegressionRMSE() {
		return regressionRMSE;
	}

	/**
	 * 
	 * @param regressionRMSE
	 * @return QueryResult
	 */
	public QueryResult setRegressionRMSE(Double regressionRMSE) {
		this.regressionRMSE = regressionRMSE;
		return this;
	}

	@Override
	public JSONArray toJSON() {
		
		// The output kind depends on whether accuracy is nonzero. An accuracy of exactly 0 is
		// written under the RMSE key. Key names include the trailing colon as written.
		if(classificationAccuracy!=0) {
			return new JSONArray()
			.put(new JSONObject().put("TrainngPointsAccuracy:", classificationAccuracy)
			.put("QueryResults:", JsonConverstionUtils.listToJson(queryResults)));
		}else {
			return new JSONArray()
			.put(new JSONObject().put("TrainingPointsRMSE:", regressionRMSE)
			.put("QueryResults:", JsonConverstionUtils.listToJson(queryResults)));			
		}
	}

}
