/*
 * Holds the settings of a random forest request and fills them from JSON. PARAMS_SETTER_MAP ties
 * each accepted JSON key to a setter that parses the string value. The JSON constructor hands that
 * map to setCustomAlgorithmParamValues before checking the tree count, and any field not given
 * keeps its default. getParametersName exposes the same keys.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RandomForestParameters extends AlgorithmParameters {


	/**
	 * Read-only after the static block, so callers cannot change the key set returned by
	 * getParametersName.
	 */
	private static final Map<String,BiConsumer<AlgorithmParameters,String>> PARAMS_SETTER_MAP ;
	
	/**
	 * Defaults are a split at 2 samples, a depth of 100, 25 trees and classification.
	 */
	private int minSampleSplit = 2;
	private int maxDepth = 100;
	private int numTrees = 25;
	private DecisionTreeBuilder.TargetType targetType = DecisionTreeBuilder.TargetType.ORDINAL;
	
	static {
		
		Map<String,BiConsumer<AlgorithmParameters,String>> tempReferenceMap = new HashMap<>();
		// Integer.parseInt throws NumberFormatException on a value such as "2.5", and the
		// minSampleSplit and maxDepth setters reject values below 1 with BAD_REQUEST.
		tempReferenceMap.put("minSampleSplit", (algoParamObj,paramValue)->{((RandomForestParameters)algoParamObj).setMinSampleSplit(Integer.parseInt(paramValue));});
		tempReferenceMap.put("maxDepth", (algoParamObj,paramValue)->{((RandomForestParameters)algoParamObj).setMaxDepth(Integer.parseInt(paramValue));});
		tempReferenceMap.put("numTrees", (algoParamObj,paramValue)->{((RandomForestParameters)algoParamObj).setNumTrees(Integer.parseInt(paramValue));});
		// valueOf needs the exact, case-sensitive name of a TargetType constant and throws
		// IllegalArgumentException otherwise.
		tempReferenceMap.put("targetType", (algoParamObj,paramValue)->{((RandomForestParameters)algoParamObj).setTargetType((DecisionTreeBuilder.TargetType.valueOf(paramValue)));});
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	public RandomForestParameters() {}

	public RandomForestParameters(JSONObject algorithmParamsJson) throws MLException {

		setCustomAlgorithmParamValues(algorithmParamsJson,PARAMS_SETTER_MAP);
		// setNumTrees does no check of its own, so the tree count is checked here, after all given
		// values have been applied.
		if(numTrees<1) {
			throw new MLException(StatusCode.BAD_REQUEST," Number of trees cannot be less than one ! ", null);
		}
	}


	public int getMinSampleSplit() {
		return minSampleSplit;
	}

	public RandomForestParameters setMinSampleSplit(int minSampleSplit) throws MLException {
		if(minSampleSplit<1) {
			throw new MLException(StatusCode.BAD_REQUEST," Minimum sample split cannot be less than one ! ", null);
		}
		this.minSampleSplit = minSampleSplit;
		return this;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public RandomForestParameters setMaxDepth(int maxDepth) throws MLException {
		if(maxDepth<1) {
			throw new MLException(StatusCode.BAD_REQUEST," Minimum sample split cannot be less than one ! ", null);
		}
		this.maxDepth = maxDepth;
		return this;
	}

	public DecisionTreeBuilder.TargetType getTargetType() {
		return targetType;
	}

	public RandomForestParameters setTargetType(DecisionTreeBuilder.TargetType targetType) {
		this.targetType = targetType;
		return this;
	}

	public int getNumTrees() {
		return numTrees;
	}

	public RandomForestParameters setNumTrees(int numTrees) {
		this.numTrees = numTrees;
		return this;
	}

	public static Set<String> getParametersName(){
		return PARAMS_SETTER_MAP.keySet();
	}

	/**
	 * Writes the two limits as strings and numTrees as a number; targetType is not written.
	 */
	public JSONObject toJSON(){
		return new JSONObject()
				.put("minSampleSplit", String.valueOf(minSampleSplit))
				.put("maxDepth", String.valueOf(maxDepth))
				.put("numTrees", numTrees);
	}
}
