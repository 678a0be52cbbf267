package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This is data holder for supported parameters of Markov Chain Model algorithm.
 * This class extends {@link AlgorithmParameters} so that common
 * functionality across algorithms can be abstracted for better API usage.
 */
public class MarkovChainParameters extends AlgorithmParameters {
	 
	/** Field delimiter for training data. */
	private String delimiter = ",";
	/**
	 * Holds the same value as the manualThreshold default, but it is static and not final, so it
	 * can be reassigned at run time.
	 */
	protected static double MIN_THRESHOLD = -3.5;
	private int  noOfFields = 0;
	private int boostFactor = 1;
	private double manualThreshold = -3.5;
	private ThresholdType thresholdType =  ThresholdType.MANUAL;
	private QueryResultType queryResultType = QueryResultType.PATTERN_TYPE;
	private boolean updateUnseenPatterns = false;
	

	/**
	 * Only the keys in this map can be set by name from JSON. queryResultType and
	 * updateUnseenPatterns have no entry and change only through their setters.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	// Initializing map with param name as key and lambda expression for
	// function as value.

	static {
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(5);
		// Each lambda parses the raw string before the setter runs. A non-numeric value raises
		// NumberFormatException, and an unknown thresholdType name raises IllegalArgumentException
		// from valueOf, before any range check.
		tempReferenceMap.put("noOfFields", (algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj).setNoOfFields(Integer.parseInt(paramValue)));
		tempReferenceMap.put("boostFactor", (algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj).setBoostFactor(Integer.parseInt(paramValue)));
		tempReferenceMap.put("manualThreshold", (algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj).setManualThreshold(Double.parseDouble(paramValue)));
		tempReferenceMap.put("thresholdType", (algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj).setThresholdType(ThresholdType.valueOf(paramValue)));
		tempReferenceMap.put("delimiter", (algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj).setDelimiter(paramValue));
		// Wrapped read-only so getParametersName can hand out the key set without callers adding
		// or removing parameters.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * This is empty constructor. It is used to set values of algorithm parameters
	 * using setter methods of this class.
	 */
	public MarkovChainParameters() {

	}

	/**
	 * This is primary constructor for setting algorithm parameter values. It
	 * requires {@link JSONObject} of names and values of algorithm parameters.
	 * 
	 * @param algorithmParamsJson
	 *            must be non-null and valid JSON object
	 * @throws MLException
	 *             if a parameter value cannot be set.
	 */
	public MarkovChainParameters(JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}


	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	public int getNoOfFields() {
		return noOfFields;
	}

	/**
	 * Zero and negative counts are refused; the field keeps its initial 0 until a valid count is
	 * set.
	 */
	public MarkovChainParameters setNoOfFields(int noOfFields) throws MLException {
		if (noOfFields <= 0) {
			throw (new MLException(StatusCode.BAD_REQUEST,
					"No. of fields cannot be less than or equal to zero!", null));
		}
		this.noOfFields = noOfFields;
		return this;
	}

	public int getBoostFactor() {
		return boostFactor;
	}

	/**
	 * Unlike noOfFields, zero is accepted here; only negative values are refused.
	 */
	public MarkovChainParameters setBoostFactor(int boostFactor) throws MLException {
		if (boostFactor < 0) {
			throw (new MLException(StatusCode.BAD_REQUEST,
					"Boost factor cannot be less than zero!", null));
		}
		this.boostFactor = boostFactor;
		return this;
	}

	public double getManualThreshold() {
		return manualThreshold;
	}

	public MarkovChainParameters setManualThreshold(double manualThreshold) throws MLException {
		// The type check runs first, so while the type is not MANUAL every value is refused, even
		// a valid negative one. Set the threshold before switching the type away from MANUAL.
		if (thresholdType != ThresholdType.MANUAL) {
			throw (new MLException(StatusCode.BAD_REQUEST, 
					"Manual threshold cannot be set when the Threshold type is AUTO!", null));
		}
		// Only strictly negative thresholds pass; 0.0 is refused along with positive values.
		if (manualThreshold >= 0) {
			throw (new MLException(StatusCode.BAD_REQUEST,
					"Threshold for Markov Chain cannot be greater than or equal to zero!", null));
		}
		this.manualThreshold = manualThreshold;
		return this;
	}

	public ThresholdType getThresholdType() {
		return thresholdType;
	}

	public MarkovChainParameters setThresholdType(ThresholdType thresholdType) {
		this.thresholdType = thresholdType;
		return this;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public QueryResultType getQueryResultType() {
		return queryResultType;
	}

	public void setQueryResultType(QueryResultType queryResultType) {
		this.queryResultType = queryResultType;
	}

	public boolean isUpdateUnseenPatterns() {
		return updateUnseenPatterns;
	}

	public void setUpdateUnseenPatterns(boolean updateUnseenPatterns) {
		this.updateUnseenPatterns = updateUnseenPatterns;
	}
	
	/**
	 * Every value except delimiter is written as a string, the same form the setter map parses.
	 */
	public JSONObject toJSON() {
		return new JSONObject()
				.put("noOfFields", String.valueOf(noOfFields))
				.put("boostFactor", String.valueOf(boostFactor))
				.put("manualThreshold", String.valueOf(manualThreshold))
				.put("thresholdType", thresholdType.name())
				.put("delimiter", delimiter)
				.put("queryResultTupe", queryResultType.name())
				.put("updateUnseenPatterns", String.valueOf(updateUnseenPatterns));
	}
}
