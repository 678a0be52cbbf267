/*
 * Holds the result strings of a model-based KMeans++ query and writes them as a one-element JSON
 * array wrapping an object keyed "QueryResult".
 */
package com.norvatia.ml.algo.clustering.kmeansplusplus;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KMeans++ QueryResultModelBased dictates the query output of the algorithm.
 * Model based approach
 *
 * @see QueryResponse
 */

public class QueryResultModelBased implements QueryResponse {

	/**
	 * Starts empty, so toJSON gives an empty array under that key until a setter runs.
	 */
	private ArrayList<String> clusterResults = new ArrayList<String>();

	public ArrayList<String> getClusterResults() {
		return clusterResults;
	}

	public QueryResultModelBased setClusterResults(
			ArrayList<String> clusterResults) {
		// Keeps the caller's own list, so later changes to it appear in the output.
		this.clusterResults = clusterResults;
		return this;
	}

	public JSONArray toJSON() {
		JSONObject jsonObject = new JSONObject().put("QueryResult",clusterResults);
		return new JSONArray().put(jsonObject);
	}
}
