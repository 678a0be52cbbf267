/*
 * Holds the settings KModes reads while clustering: the dissimilarity measure, a fixed cluster
 * count or, when that is null, the floor and cap for an automatically chosen count. A JSON object
 * can set only clustersCount, through the name-to-setter map handed to the base class.
 */
package com.norvatia.ml.algo.clustering.kmodes;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KModesParameters extends AlgorithmParameters {

	private KModes.DissimilarityMeasure dissimilarityMeasure = KModes.DissimilarityMeasure.JARO_WINKLER;

	/**
	 * KModes scales this by the feature count and rounds up: with 10 features, ceil(0.5) = 1, so
	 * during automatic pruning two distinct rows differing in at most one value count as near each
	 * other.
	 */
	protected static final double DISSIMILARITY_THRESHOLD = 0.05;
	/**
	 * Null makes KModes choose the count itself by pruning near-duplicate rows.
	 */
	private Integer clustersCount = null;

	/**
	 * Automatic pruning stops removing candidate centroids once this many or fewer remain.
	 */
	private Integer minimumClusterCount = 2;

	/**
	 * When non-null, caps the automatically chosen count; KModes does not read it when
	 * clustersCount is set.
	 */
	private Integer maxClusters = null;

	/**
	 * Its keys are the only parameter names read from JSON; a non-numeric clustersCount value
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(1);
		tempReferenceMap.put(
			"clustersCount",
			(algoParamObj, paramValue) -> ((KModesParameters)algoParamObj).setClustersCount(Integer.parseInt(paramValue))
		);
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	public KModesParameters() {
	}

	/**
	 * Constructs {@code KModesParameters} object with algorithm parameter values from
	 * {@code algorithmParamsJson}
	 *
	 * @param algorithmParamsJson {@link JSONObject} containing algorithm params to be used
	 * @throws MLException when one of the parameter value is invalid
	 */
	public KModesParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	//Getters
	public Integer getClustersCount() {
		return clustersCount;
	}



	public KModes.DissimilarityMeasure getDissimilarityMeasure() {
		return dissimilarityMeasure;
	}


	public KModesParameters setDissimilarityMeasure(KModes.DissimilarityMeasure measure){
		this.dissimilarityMeasure = measure;
		return this;
	}


	//Setters
	public KModesParameters setClustersCount(Integer clustersCount) throws MLException {
		// Negative values and 1 are rejected; 0 and any value from 2 up are stored.
		if(clustersCount < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must be positive !", null);
		}
		else if(clustersCount == 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must be at least 2 !", null);
		}

		this.clustersCount = clustersCount;
		return this;
	}


	public Integer getMinimumClusterCount() {
		return minimumClusterCount;
	}

	public KModesParameters setMinimumClusterCount(Integer minimumClusterCount) {
		this.minimumClusterCount = minimumClusterCount;
		return this;
	}

	public Integer getMaxClusters() {
		return maxClusters;
	}

	public KModesParameters setMaxClusters(Integer maxClusters) {
		this.maxClusters = maxClusters;
		return this;
	}

	@Override
	public JSONObject toJSON() {
		// Only clustersCount is written, and a null count becomes the string "null".
		return new JSONObject()
					.put("clustersCount", String.valueOf(clustersCount));
	}
}
