/*
 * Carries the outcome of a k-prototypes run: the clusters, outlier indices, per-row cluster
 * positions, quality scores and the iteration count. Package code fills it through protected
 * setters that return this for chaining, and toJSON serializes every field at once.
 */
package com.norvatia.ml.algo.clustering.kprototypes;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse{

	private ArrayList<MixedCluster> cluster = null;
	ArrayList<Integer> outliers = null;
	/**
	 * Used as it stands: one int per data row, filled by package code through
	 * setClusterIndexWrtData.
	 */
	int [] clusterIndexWrtData = null;
	private double silhouetteScore = 0;
	private double chIndex = 0.0;
	private double dbIndex = 0.0;
	private double purity = 0.0;
	private double[] purityPercentagePercluster = null;
	private int totalIterations = 0;
	
	public ArrayList<MixedCluster> getCluster() {
		return cluster;
	}

	protected QueryResult setCluster(ArrayList<MixedCluster> cluster) {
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

	public double getDbIndex() {
		return dbIndex;
	}

	protected QueryResult setDbIndex(double dbIndex) {
		this.dbIndex = dbIndex;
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

	public int[] getClusterIndexWrtData() {
		return clusterIndexWrtData;
	}

	protected QueryResult setClusterIndexWrtData(int[] clusterIndexWrtData) {
		this.clusterIndexWrtData = clusterIndexWrtData;
		return this;
	}

	public double getPurity() {
		return purity;
	}

	protected QueryResult setPurity(double purity) {
		this.purity = purity;
		return this;
	}

	public double[] getPurityPercentagePercluster() {
		return purityPercentagePercluster;
	}

	protected QueryResult setPurityPercentagePercluster(double[] purityPercentagePercluster) {
		this.purityPercentagePercluster = purityPercentagePercluster;
		return this;
	}

	public int getTotalIterations() {
		return totalIterations;
	}

	protected QueryResult setTotalIterations(int totalIterations) {
		this.totalIterations = totalIterations;
		return this;
	}

	@Override
	public JSONArray toJSON() {
		// With org.json, putting a null value removes the key, so fields that were never set, such
		// as outliers, are left out of the object.
		JSONObject jsonObject = new JSONObject().put("clustering", "kprototypes")
				.put("clusters", cluster).put("outliers", outliers)
				.put("clusterIndex", clusterIndexWrtData)
				.put("silhouette", silhouetteScore)
				.put("chIndex", chIndex)
				.put("dbIndex", dbIndex)
				.put("purity", purity)
				.put("purityPerCluster", purityPercentagePercluster)
				.put("totalIterations", totalIterations);
		// Wraps the single object in a one-element array to match the JSONArray return type of
		// QueryResponse.
		return new JSONArray().put(jsonObject);
	}

}
