package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/** The anomalous keys of a query, each with its value. */
public class QueryResult implements QueryResponse {

	private final JSONObject explanation;

	public QueryResult(JSONObject explanation) {
		this.explanation = explanation;
	}

	@Override
	public JSONArray toJSON() {
		return new JSONArray().put(explanation);
	}
}
