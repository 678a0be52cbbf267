package com.norvatia.ml.algo.clustering.kmeansplusplus;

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
 * KMeans++ Parameters dictates the input parameters of the query.
 *
 * @see PerformanceMetrics
 */
public class KMeansPPParameters extends AlgorithmParameters {

	/**
	 * Visible to subclasses and to this package; this class never reads it.
	 */
	protected static final int MINIMUM_POPULATION = 5;

	/**
	 * clustersCount indicates desired number of clusters. Default null.
	 */
	private Integer clustersCount = null;

	/**
	 * Whether the optimal number of clusters is chosen based on the CH index.
	 * Default false.
	 */
	private boolean chIndexBasedOptimalK = false;

	/**
	 * Upper limit for the number of clusters. Default 25.
	 */
	private Integer kMax = 25;

	/**
	 * Calculate Performance Metrics - return wssoe chIndex dbIndex fValue
	 * silhouette score should be true. Default true.
	 */
	private boolean calculatePerformanceMetrics = true;

	/**
	 * normalize indicate whether to normalize the data. Default true.
	 */
	private boolean normalize = true;

	/**
	 * orderClustersByDistance indicate ordering of clusters based on distance.
	 * Default false.
	 */
	private boolean orderClustersByDistance = false;
	
	/**
	 * Defaults to ALL, so every indicator is requested unless a caller narrows it.
	 */
	private PerformanceMetrics.PerformanceIndicator performanceIndicator = PerformanceMetrics.PerformanceIndicator.ALL;


	/**
	 * Number of Maximum iterations for clustering.
	 */
	private int iterations = Integer.MAX_VALUE;
	
	/**
	 * Maps each parameter name accepted from JSON to a setter that parses the text value; this is
	 * the only route from JSON into this object.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		// Capacity 1 matches the single entry below; adding parameters only grows the map.
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap
				= new HashMap<>(1);

		// The cast means this setter only works on KMeansPPParameters. parseInt throws
		// NumberFormatException for text such as "2.5", and setClustersCount's checked MLException
		// compiles here only because this BiConsumer's method declares it.
		tempReferenceMap.put(
				"clustersCount", 
				/**
				 * key -> parameter name
				 * value -> corresponding Setter 
				 * accepting String andParsing to corresponding type
				 **/					
				((algorithmParams, paramValue) ->
						((KMeansPPParameters) algorithmParams)
								.setClustersCount(Integer.parseInt(paramValue)))
				);
		
		// Made read-only so the key set returned by getParametersName cannot be altered by
		// callers.
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);

	}
	
	/**
	 * Leaves every field at its default; clustersCount stays null.
	 */
	public KMeansPPParameters() {

	}
	
	/**
	 * Create an object of {@link KMeansPPParameters} from valid, well formed
	 * JSON.
	 * 
	 * @param algorithmParamsJson
	 *
	 */
	public KMeansPPParameters(JSONObject algorithmParamsJson)
			throws MLException {

		// Only the keys in PARAMS_SETTER_MAP have setters here, so clustersCount is the only value
		// this class offers to take from the JSON.
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	
	/**
	 * Get the names of parameters supported by KMeans++.
	 * 
	 * @return String Set.
	 */
	public static Set<String> getParametersName() {
		
		// This is a view of an unmodifiable map, so adding or removing names throws
		// UnsupportedOperationException.
		return PARAMS_SETTER_MAP.keySet();

	}
	
	
	/**
	 * @return the clustersCount
	 */
	public Integer getClustersCount() {
		return clustersCount;
	}

	/**
	 * @param clustersCount
	 *            the clustersCount to set
	 * @throws MLException
	 */
	public KMeansPPParameters setClustersCount(Integer clustersCount)
			throws MLException {
		// Unboxing a null argument throws NullPointerException. Accepted values are 0 and 2 or
		// more; only negatives and exactly 1 are rejected.
		if (clustersCount < 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"clustersCount must be positive !", null);
		} else if (clustersCount == 1) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"clustersCount must be at least 2 !", null);
		}
		this.clustersCount = clustersCount;
		return this;
	}

	/**
	 * @return the kMax
	 */
	public Integer getkMax() {
		return kMax;
	}

	/**
	 * @param kMax
	 *            the kMax to set
	 * @throws MLException 
	 */
	public KMeansPPParameters setkMax(Integer kMax) throws MLException {
		// Null throws NullPointerException on unboxing. Negatives get this message, and 0 and 1
		// fall through to the next check, so the stored value is always at least 2.
		if (kMax < 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"kMax must be positive !", null);
		}
		if (kMax < 2) {
			throw new MLException(StatusCode.BAD_REQUEST,
					" kMax should be greater than or equal to 2 !", null);
		}
		this.kMax = kMax;
		return this;
	}

	/**
	 * @return the chIndexBasedOptimalK
	 */
	public boolean isChIndexBasedOptimalK() {
		return chIndexBasedOptimalK;
	}

	/**
	 * @param chIndexBasedOptimalK
	 *            the chIndexBasedOptimalK to set
	 */
	public KMeansPPParameters setChIndexBasedOptimalK(
			boolean chIndexBasedOptimalK) {
		this.chIndexBasedOptimalK = chIndexBasedOptimalK;
		return this;
	}

	/**
	 * @return the calculatePerformanceMetrics
	 */
	public boolean isCalculatePerformanceMetrics() {
		return calculatePerformanceMetrics;
	}

	/**
	 * @param calculatePerformanceMetrics
	 *            the calculatePerformanceMetrics to set
	 */
	public KMeansPPParameters setCalculatePerformanceMetrics(boolean calculatePerformanceMetrics) {
		this.calculatePerformanceMetrics = calculatePerformanceMetrics;
		return this;
	}

	/**
	 * @return the normalize
	 */
	public boolean isNormalize() {
		return normalize;
	}

	/**
	 * @param normalize
	 *            the normalize to set
	 */
	public KMeansPPParameters setNormalize(boolean normalize) {
		this.normalize = normalize;
		return this;
	}

	public boolean isOrderClustersByDistance() {
		return orderClustersByDistance;
	}

	public KMeansPPParameters setOrderClustersByDistance(boolean orderClustersByDistance) {
		this.orderClustersByDistance = orderClustersByDistance;
		return this;
	}
	
	public PerformanceMetrics.PerformanceIndicator getPerformanceIndicator() {
		return performanceIndicator;
	}

	public KMeansPPParameters setPerformanceIndicator(PerformanceMetrics.PerformanceIndicator performanceIndicator) {
		this.performanceIndicator = performanceIndicator;
		return this;
	}
	
	public int getIterations() {
		return iterations;
	}

	/**
	 * No range check is applied, unlike clustersCount and kMax.
	 */
	public KMeansPPParameters setIterations(int iterations) {
		this.iterations = iterations;
		return this;
	}
	
	/**
	 * Writes clustersCount as text, the form the setter map parses. A null count is written as
	 * "null".
	 */
	public JSONObject toJSON() {

		return new JSONObject()
				.put("clustersCount", String.valueOf(clustersCount));
	}
}
