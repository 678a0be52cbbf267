/*
 * Holds the one tunable of the credit limit algorithm, the maximum credit limit. The base class
 * fills it from a JSON object through a map of parameter names to setters, and toJSON writes the
 * value back under the same key.
 */
package com.norvatia.ml.algo.creditlimitsuggester;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CreditLimitParameters extends AlgorithmParameters {
	
	private int higestLimit = 0;

	/**
	 * Keys are the accepted JSON parameter names, and getParametersName exposes them as a
	 * read-only set.
	 */
	private final static Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(1);

		// Maps the JSON parameter name to the setter that applies its value
		tempReferenceMap.put("maxCreditLimit", (algoParamObj, paramValue) -> ((CreditLimitParameters) algoParamObj).setMaxLimit(Integer.valueOf(paramValue)));
		
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	public CreditLimitParameters() {
		super();
	}

	public CreditLimitParameters(JSONObject algorithmParamsJson) throws MLException {
		super();
		super.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}
	
	public int getMaxLimit()
	{
		return higestLimit;
	}
	
	public CreditLimitParameters setMaxLimit(int higestLimit) throws MLException
	{
		this.higestLimit = higestLimit;

		return this;
	}
	
	public JSONObject toJSON()
	{
		// The limit is written as a string: 5000 becomes "5000", the form the setter map parses
		// back with Integer.valueOf.
		return new JSONObject().put("maxCreditLimit", String.valueOf(higestLimit));
	}
	
	@Override
	public String toString()
	{
		return toJSON().toString();
	}
}
