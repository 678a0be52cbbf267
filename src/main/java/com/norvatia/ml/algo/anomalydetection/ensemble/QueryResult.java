/*
 * Collects the ensemble's output through chained setters and writes it as a single JSON object
 * inside a one-element array.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The ensemble's findings: each attribute's deviation, the expected value of every point and attribute, and the explained anomalies. */
public class QueryResult implements QueryResponse {

	private double[] stdevVector;
	private double[][] expectedValues;
	private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation;

	public QueryResult setStdevVector(double[] stdevVector) {
		this.stdevVector = stdevVector;
		return this;
	}

	public QueryResult setExpectedValues(double[][] expectedValues) {
		this.expectedValues = expectedValues;
		return this;
	}

	public QueryResult setDeepExplanation(Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
		this.deepExplanation = deepExplanation;
		return this;
	}

	@Override
	public JSONArray toJSON() {
		// stdevVector is wrapped as a one-row matrix so that the two-dimensional converter can be
		// reused, and row 0 is then taken back out; a deepExplanation that was never set is
		// written as an empty object instead of failing.
		return new JSONArray().put(new JSONObject()
				.put("stdevVector", JsonConverstionUtils.twoDAarraytoJson(new double[][] {stdevVector}).get(0))
				.put("expectedValues", JsonConverstionUtils.twoDAarraytoJson(expectedValues))
				.put("explanation", new JSONObject(deepExplanation == null ? Map.of() : deepExplanation)));
	}
}
