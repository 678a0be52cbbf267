package com.norvatia.ml.algo.clustering.kmeansplusplus;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KMeans++ QueryResult dictates the query output of the algorithm.
 *
 * @see QueryResponse
 */

public class QueryResult implements QueryResponse {

	/**
	 * Array and list fields stay null until set.
	 */
	private ArrayList<Cluster> cluster = null;
	/**
	 * Package-private, so code in this package can assign outliers and the cluster index without
	 * the setters.
	 */
	ArrayList<Integer> outliers = null;
	int[] clusterIndexWrtData = null;
	private double silhouetteScore = 0.0;
	private double chIndex = 0.0;
	private double dbIndex = 0.0;
	private double consolidatedFstatistics = 0.0;
	private double fCritical = 0.0;
	private double consolidatedSSWithin = 0.0;
	private double consolidatedSSBetween = 0.0;
	private double consolidatedpValue = 0.0;
	/**
	 * Written to JSON under "dfBetweenClusters", not the field's spelling; renaming the key
	 * changes the output other code reads.
	 */
	private int dfBetwennCluster = 0;
	private int dfWithinClusters = 0;
	private int totalIterations = 0;
	// arrays for per dimension
	private double[] fstatisticsPerVariable = null;
	private double[] pValuePerVariable = null;
	private double[] betweenSumOfSquares = null;
	private double[] withinSumOfSquares = null;

	/**
	 * Getters return the stored list or array itself, not a copy, so changes by the caller show up
	 * in this result and in toJSON.
	 */
	public ArrayList<Cluster> getCluster() {
		return cluster;
	}

	/**
	 * The cluster list and the indices set by protected setters can only be written by this
	 * package or subclasses; the statistics setters below are public.
	 */
	protected QueryResult setCluster(ArrayList<Cluster> cluster) {
		this.cluster = cluster;
		return this;
	}

	public double getChIndex() {
		return chIndex;
	}

	protected QueryResult setChIndex(double chIndex) {
		this.chIndex = chIndex;
		return this;
	}

	/**
	 * @return the dbIndex
	 */
	public double getDbIndex() {
		return dbIndex;
	}

	/**
	 * @param dbIndex
	 *            the dbIndex to set
	 */
	protected QueryResult setDbIndex(double dbIndex) {
		this.dbIndex = dbIndex;
		return this;
	}

	/**
	 * @return the fCritical
	 */
	public double getfCritical() {
		return fCritical;
	}

	/**
	 * @param consolidatedFCritical
	 *            the fCritical to set
	 */
	protected QueryResult setfCritical(double consolidatedFCritical) {
		fCritical = consolidatedFCritical;
		return this;
	}

	public double getSilhouetteScore() {
		return silhouetteScore;
	}

	protected QueryResult setSilhouetteScore(double silhouetteScore) {
		this.silhouetteScore = silhouetteScore;
		return this;
	}

	public ArrayList<Integer> getOutliers() {
		return outliers;
	}

	protected QueryResult setOutliers(ArrayList<Integer> outliers) {
		this.outliers = outliers;
		return this;
	}

	/**
	 * @return the clusterIndexWrtData
	 */
	public int[] getClusterIndexWrtData() {
		return clusterIndexWrtData;
	}

	/**
	 * @param clusterIndexWrtData
	 *            the clusterIndexWrtData to set
	 */
	public QueryResult setClusterIndexWrtData(int[] clusterIndexWrtData) {
		this.clusterIndexWrtData = clusterIndexWrtData;
		return this;
	}

	/**
	 * @return the consolidatedFstatistics
	 */
	public double getConsolidatedFstatistics() {
		return consolidatedFstatistics;
	}

	/**
	 * @param consolidatedFstatistics
	 *            the consolidatedFstatistics to set
	 */
	public QueryResult setConsolidatedFstatistics(double consolidatedFstatistics) {
		this.consolidatedFstatistics = consolidatedFstatistics;
		return this;
	}

	/**
	 * @return the consolidatedSSWithin
	 */
	public double getConsolidatedSSWithin() {
		return consolidatedSSWithin;
	}

	/**
	 * @param consolidatedSSWithin
	 *            the consolidatedSSWithin to set
	 */
	public QueryResult setConsolidatedSSWithin(double consolidatedSSWithin) {
		this.consolidatedSSWithin = consolidatedSSWithin;
		return this;
	}

	/**
	 * @return the consolidatedSSBetween
	 */
	public double getConsolidatedSSBetween() {
		return consolidatedSSBetween;
	}

	/**
	 * @param consolidatedSSBetween
	 *            the consolidatedSSBetween to set
	 */
	public QueryResult setConsolidatedSSBetween(double consolidatedSSBetween) {
		this.consolidatedSSBetween = consolidatedSSBetween;
		return this;
	}

	/**
	 * @return the consolidatedpValue
	 */
	public double getConsolidatedpValue() {
		return consolidatedpValue;
	}

	/**
	 * @param pValue
	 *            the consolidatedpValue to set
	 */
	public QueryResult setConsolidatedpValue(double pValue) {
		this.consolidatedpValue = pValue;
		return this;
	}

	/**
	 * @return the dfBetwennCluster
	 */
	public int getDfBetwennCluster() {
		return dfBetwennCluster;
	}

	/**
	 * @param dfBetwennCluster
	 *            the dfBetwennCluster to set
	 */
	public QueryResult setDfBetwennCluster(int dfBetwennCluster) {
		this.dfBetwennCluster = dfBetwennCluster;
		return this;
	}

	/**
	 * @return the dfWithinClusters
	 */
	public int getDfWithinClusters() {
		return dfWithinClusters;
	}

	/**
	 * @param dfWithinClusters
	 *            the dfWithinClusters to set
	 */
	public QueryResult setDfWithinClusters(int dfWithinClusters) {
		this.dfWithinClusters = dfWithinClusters;
		return this;
	}

	/**
	 * @return the fstatisticsPerVariable
	 */
	public double[] getFstatisticsPerVariable() {
		return fstatisticsPerVariable;
	}

	/**
	 * @param fstatisticsPerVariable
	 *            the fstatisticsPerVariable to set
	 */
	public QueryResult setFstatisticsPerVariable(double[] fstatisticsPerVariable) {
		this.fstatisticsPerVariable = fstatisticsPerVariable;
		return this;
	}

	/**
	 * @return the betweenSumOfSquares
	 */
	public double[] getBetweenSumOfSquares() {
		return betweenSumOfSquares;
	}

	/**
	 * @param betweenSumOfSquares
	 *            the betweenSumOfSquares to set
	 */
	public QueryResult setBetweenSumOfSquares(double[] betweenSumOfSquares) {
		this.betweenSumOfSquares = betweenSumOfSquares;
		return this;
	}

	/**
	 * @return the withinSumOfSquares
	 */
	public double[] getWithinSumOfSquares() {
		return withinSumOfSquares;
	}

	/**
	 * @param withinSumOfSquares
	 *            the withinSumOfSquares to set
	 */
	public QueryResult setWithinSumOfSquares(double[] withinSumOfSquares) {
		this.withinSumOfSquares = withinSumOfSquares;
		return this;
	}

	/**
	 * @return the pValuePerVariable
	 */
	public double[] getpValuePerVariable() {
		return pValuePerVariable;
	}

	/**
	 * @param pValuePerVariable
	 *            the pValuePerVariable to set
	 */
	public QueryResult setpValuePerVariable(double[] pValuePerVariable) {
		this.pValuePerVariable = pValuePerVariable;
		return this;
	}

	public int getTotalIterations() {
		return totalIterations;
	}

	public QueryResult setTotalIterations(int totalIterations) {
		this.totalIterations = totalIterations;
		return this;
	}

	/**
	 * JSONObject.put with a null value removes the key, so arrays that were never set are left out
	 * of the output. Numeric fields always appear, as 0 when unset.
	 */
	public JSONArray toJSON() {
		JSONObject jsonObject = new JSONObject().put("clustering", "kmeanspp")
				.put("clusters", cluster).put("outliers", outliers)
				.put("clusterIndex", clusterIndexWrtData)
				.put("silhouette", silhouetteScore)
				.put("chIndex", chIndex)
				.put("dbIndex", dbIndex)
				.put("betweenSumOfSquares", betweenSumOfSquares)
				.put("withinSumOfSquares", withinSumOfSquares)
				.put("dfWithinClusters", dfWithinClusters)
				.put("dfBetweenClusters", dfBetwennCluster)
				.put("consolidatedSSWithin", consolidatedSSWithin)
				.put("consolidatedSSBetween", consolidatedSSBetween)
				.put("consolidatedFstatistics", consolidatedFstatistics)
				.put("fCritical", fCritical)
				.put("fstatisticsPerVariable", fstatisticsPerVariable)
				.put("pValuePerVariable", pValuePerVariable);

		// Wrapped in a one-element array, the same shape QueryResultModelBased returns.
		return new JSONArray().put(jsonObject);
	}
}
