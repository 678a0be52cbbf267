/*
 * Carries one RPCA outcome. Protected chained setters let this package or subclasses fill it, and
 * public getters hand parts back. toJSON writes the anomalies, the three point maps and the
 * expected values as one JSON object in a one-element array. The error, low-rank and sparse
 * matrices and the differenced flag are not part of the JSON.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outliers RPCA finds among the query points (indices counted from the first query point),
 * what was expected at each and by how much it was missed, and the decomposition behind them.
 */
public class QueryResult implements QueryResponse {

	private boolean differenced;
	private double[][] errorMatrix;
	private double[][] lowRankMatrix;
	private double[][] sparseMatrix;
	private List<Integer> anomalies;
	private Map<Integer, Map<String, Double>> explanation;
	private Map<Integer, Map<String, Double>> upperAnomalies;
	private Map<Integer, Map<String, Double>> lowerAnomalies;
	private double[] expectedValues;

	/**
	 * This flag reaches callers only through this getter; toJSON does not write it.
	 */
	public boolean isDifferenced() {
		return differenced;
	}

	protected QueryResult setDifferenced(boolean differenced) {
		this.differenced = differenced;
		return this;
	}

	public double[][] getErrorMatrix() {
		return errorMatrix;
	}

	protected QueryResult setErrorMatrix(double[][] errorMatrix) {
		this.errorMatrix = errorMatrix;
		return this;
	}

	public double[][] getLowRankMatrix() {
		return lowRankMatrix;
	}

	protected QueryResult setLowRankMatrix(double[][] lowRankMatrix) {
		this.lowRankMatrix = lowRankMatrix;
		return this;
	}

	protected QueryResult setSparseMatrix(double[][] sparseMatrix) {
		this.sparseMatrix = sparseMatrix;
		return this;
	}

	public List<Integer> getAnomalies() {
		return anomalies;
	}

	protected QueryResult setAnomalies(List<Integer> anomalies) {
		this.anomalies = anomalies;
		return this;
	}

	protected QueryResult setExplanation(Map<Integer, Map<String, Double>> explanation) {
		this.explanation = explanation;
		return this;
	}

	public Map<Integer, Map<String, Double>> getUpperAnomalies() {
		return upperAnomalies;
	}

	protected QueryResult setUpperAnomalies(Map<Integer, Map<String, Double>> upperAnomalies) {
		this.upperAnomalies = upperAnomalies;
		return this;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}

	protected QueryResult setLowerAnomalies(Map<Integer, Map<String, Double>> lowerAnomalies) {
		this.lowerAnomalies = lowerAnomalies;
		return this;
	}

	public double[] getExpectedValues() {
		return expectedValues;
	}

	protected QueryResult setExpectedValues(double[] expectedValues) {
		this.expectedValues = expectedValues;
		return this;
	}

	/**
	 * explanation, upperAnomalies, lowerAnomalies and expectedValues must all be set first: json
	 * iterates its map and Arrays.stream reads the array, and neither step tolerates null.
	 */
	@Override
	public JSONArray toJSON() {
		return new JSONArray().put(new JSONObject()
				.put("anomalies", new JSONArray(anomalies))
				.put("explanation", json(explanation))
				.put("upperAnomalies", json(upperAnomalies))
				.put("lowerAnomalies", json(lowerAnomalies))
				.put("expectedValues", JsonConverstionUtils.listToJson(Arrays.stream(expectedValues).boxed().collect(Collectors.toList()))));
	}

	/** Each point's figures, with NaN (a deviation from an expected 0) written by name. */
	private static JSONObject json(Map<Integer, Map<String, Double>> points) {
		// Point indices become string keys, so point 3 is written under "3".
		JSONObject json = new JSONObject();
		points.forEach((index, figures) -> {
			JSONObject values = new JSONObject();
			// org.json refuses NaN and infinite numbers, so those are written as their
			// String.valueOf text ("NaN", "Infinity" or "-Infinity"), while a finite value such as
			// 4.2 stays a JSON number.
			figures.forEach((name, value) -> values.put(name, Double.isFinite(value) ? (Object) value : String.valueOf(value)));
			json.put(String.valueOf(index), values);
		});
		return json;
	}
}
