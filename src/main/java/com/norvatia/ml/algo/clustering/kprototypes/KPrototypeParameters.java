/*
 * Holds the k-prototypes settings, with defaults set in the field initializers and setters that
 * return this so calls can be chained. The JSON constructor hands the incoming object and the
 * static setter map to the inherited setCustomAlgorithmParamValues, and only the "clustersCount"
 * key is in that map. That key's text is parsed as an int and goes through setClustersCount, so
 * the same range checks apply to JSON input and to direct calls. getParametersName exposes the
 * same keys, and toJSON writes back only clustersCount.
 */
package com.norvatia.ml.algo.clustering.kprototypes;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KPrototypeParameters extends AlgorithmParameters{

	protected final static int MAX_ITERATIONS_FOR_EMPTY_CLUSTERS = 50;
	
	/**
	 * Null means no count has been chosen; toJSON then writes the string "null" for it.
	 */
	private Integer clustersCount = null;
	
	/**
	 * Column positions of the numeric and categorical features. They stay null until set, and the
	 * setters keep the caller's array itself rather than a copy.
	 */
	private int[] numericalIndices = null;
	private int[] categoricalAttributes = null;
	private Double gamma = null;
	private boolean chIndexBasedOptimalK = false;
	private int kMax = 25;
	private boolean calculateSilhouetteCoefficient = true;
	private boolean normalize = true;
	private int iterations = 10;
	private PerformanceMetrics.PerformanceIndicator performanceIndicator = PerformanceMetrics.PerformanceIndicator.CHINDEX_DBINDEX_PURITY;
	private KPrototypes.InitializationMethod initializationMethod = KPrototypes.InitializationMethod.KMEANS_PLUS_PLUS;
	
	public KPrototypeParameters() {

	}

	/**
	 * The static map is built before any instance exists, so it is ready here; any validation
	 * error from a setter propagates as MLException.
	 */
	public KPrototypeParameters(JSONObject algorithmParamsJson) throws MLException {
		this.setCustomAlgorithmParamValues(algorithmParamsJson,PARAMS_SETTER_MAP);
	}

	/**
	 * Maps each accepted JSON parameter name to a setter. Every entry casts its target to
	 * KPrototypeParameters, so the map only works with instances of this class.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(1);
		    	
		// Non-integer text makes Integer.parseInt throw NumberFormatException before the range
		// checks in setClustersCount run.
		tempReferenceMap.put("clustersCount", (algoParamObj, paramValue) -> ((KPrototypeParameters) algoParamObj).setClustersCount(Integer.parseInt(paramValue)));

		// Read-only, so callers of getParametersName cannot add or remove accepted keys.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	public Integer getClustersCount() {
		return this.clustersCount;
	}

	public int[] getNumericalIndices() {
		return numericalIndices;
	}

	public KPrototypeParameters setNumericalIndices(int [] numericalAttributes) {
		this.numericalIndices = numericalAttributes;
		return this;
	}

	public int[] getCategoricalIndices() {
		return categoricalAttributes;
	}

	public KPrototypeParameters setCategoricalIndices(int [] categoricalAttributes) {
		this.categoricalAttributes = categoricalAttributes;
		return this;
	}
	
	public boolean isChIndexBasedOptimalK() {
		return chIndexBasedOptimalK;
	}

	public KPrototypeParameters setChIndexBasedOptimalK(boolean chIndexBasedOptimalK) {
		this.chIndexBasedOptimalK = chIndexBasedOptimalK;
		return this;
	}

	public Double getGamma() {
		return gamma;
	}

	public KPrototypeParameters setGamma(Double gamma) {
		this.gamma = gamma;
		return this;
	}

	public int getkMax() {
		return kMax;
	}

	public KPrototypeParameters setkMax(int kMax) {
		this.kMax = kMax;
		return this;
	}

	/**
	 * Rejects negative values and exactly 1, but accepts 0 and anything from 2 up; for example -3
	 * and 1 throw BAD_REQUEST while 0 and 5 are stored. A null argument throws
	 * NullPointerException when it is unboxed for the first comparison.
	 */
	public KPrototypeParameters setClustersCount(Integer clustersCount) throws MLException{

		if (clustersCount < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must be positive !", null);
        }
		
		if(clustersCount == 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must be at least 2 !", null);
		}

		this.clustersCount = clustersCount;
		return this;
	}
	
	public boolean isCalculateSilhouetteCoefficient() {
		return calculateSilhouetteCoefficient;
	}

	public KPrototypeParameters setCalculateSilhouetteCoefficient(boolean calculateSilhouetteCoefficient) {
		this.calculateSilhouetteCoefficient = calculateSilhouetteCoefficient;
		return this;
	}

	public PerformanceMetrics.PerformanceIndicator getPerformanceIndicator() {
		return performanceIndicator;
	}

	public KPrototypeParameters setPerformanceIndicator(PerformanceMetrics.PerformanceIndicator performanceIndicator) {
		this.performanceIndicator = performanceIndicator;
		return this;
	}

	public int getIterations() {
		return iterations;
	}

	public KPrototypeParameters setIterations(int iterations) {
		this.iterations = iterations;
		return this;
	}

	public boolean isNormalize() {
		return normalize;
	}

	public KPrototypeParameters setNormalize(boolean normalize) {
		this.normalize = normalize;
		return this;
	}
	
	public KPrototypes.InitializationMethod getInitializationMethod() {
		return initializationMethod;
	}

	public KPrototypeParameters setInitializationMethod(KPrototypes.InitializationMethod initializationMethod) {
		this.initializationMethod = initializationMethod;
		return this;
	}
	
	@Override
	public JSONObject toJSON() {
		// String.valueOf on a null Integer gives "null", so an unset count is sent as that text.
		return new JSONObject().put("clustersCount", String.valueOf(this.clustersCount));
	}
}
