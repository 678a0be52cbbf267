/*
 * Carries the output of one KModes run: the clusters, overall and per-cluster purity, each row's
 * cluster index and, for an automatic count, the chosen count. Setters are protected and return
 * this, so KModes fills a result in one chain; toJSON wraps every field in a single-object array.
 */
package com.norvatia.ml.algo.clustering.kmodes;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

  private ArrayList<CategoricalCluster> categoricalCluster = null;
  private double purity = 0;
  /**
   * Stays null when the caller gave a fixed clustersCount.
   */
  private Integer optimalClusterCount = null;
  private double[] purityPerCluster = null;
  /**
   * Entry i is the position in categoricalCluster of the cluster that holds input row i.
   */
  private int[] clusterIndexWrtData = null;

  public ArrayList<CategoricalCluster> getCategoricalCluster() {
    return categoricalCluster;
  }

  protected QueryResult setCategoricalCluster(ArrayList<CategoricalCluster> categoricalCluster) {
    this.categoricalCluster = categoricalCluster;
    return this;
  }

  public double getPurity() {
    return purity;
  }

  protected QueryResult setPurity(double purity) {
    this.purity = purity;
    return this;
  }

  public double[] getPurityPerCluster() {
    return purityPerCluster;
  }

  protected QueryResult setPurityPerCluster(double[] purityPerCluster) {
    this.purityPerCluster = purityPerCluster;
    return this;
  }

  public int[] getClusterWrtDataIndex() {
    return this.clusterIndexWrtData;
  }


  protected QueryResult setClusterWrtDataIndex(int[] clusterWrtDataIndex) {
    this.clusterIndexWrtData = clusterWrtDataIndex;
    return this;
  }

  public Integer getOptimalClusterCount() {
		return optimalClusterCount;
	}

	protected QueryResult setOptimalClusterCount(Integer optimalClusterCount) {
		this.optimalClusterCount = optimalClusterCount;
		return this;
	}

  @Override
  public JSONArray toJSON() {

    // org.json drops a key whose value is null, so optimalCLusterCount is absent for a fixed
    // count; readers must use these exact key spellings.
    JSONObject jsonObject = new JSONObject()
    .put("clustering", "kmodes")
    .put("categoricalCluster", categoricalCluster)
    .put("clusterPurity", purity)
    .put("optimalCLusterCount", optimalClusterCount)
    .put("purityPerCluster", purityPerCluster)
    .put("clusterIndex", clusterIndexWrtData);
    return new JSONArray().put(jsonObject);
  }
}
