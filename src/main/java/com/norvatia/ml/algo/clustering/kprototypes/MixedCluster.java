/*
 * Represents one cluster: a numeric centroid, a categorical centroid, the set of row indices of
 * its members and optional statistics. The setters are protected, so only this package and
 * subclasses change a cluster, while the getters are public.
 */
package com.norvatia.ml.algo.clustering.kprototypes;

import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashSet;

public class MixedCluster {

	String [] categoricalCentroid = null;
	double [] numericCentroid = null;
	/**
	 * Stays null until setIndices is called; PerformanceMetrics iterates it, so it must be set
	 * before metrics are computed.
	 */
	HashSet<Integer> indices = null;
	BasicStatistics bstatistics  = null;

	/**
	 * Both arrays are stored by reference, so later changes by the caller show up in the cluster.
	 */
	protected MixedCluster(double [] numericCentroid,String [] categoricalCentroid) {
		this.numericCentroid = numericCentroid;
		this.categoricalCentroid = categoricalCentroid;

	}

	public BasicStatistics getBstatistics() {
		return bstatistics;
	}

	protected void setBstatistics(BasicStatistics bStatistics) {
		this.bstatistics = bStatistics;
	}

	public String[] getCategoricalCentroid() {
		return categoricalCentroid;
	}

	protected void setCategoricalCentroid(String[] categoricalCentroid) {
		this.categoricalCentroid = categoricalCentroid;
	}

	public double[] getNumericCentroid() {
		return numericCentroid;
	}

	protected void setNumericCentroid(double[] numericCentroid) {
		this.numericCentroid = numericCentroid;
	}

	public HashSet<Integer> getIndices() {
		return indices;
	}

	protected MixedCluster setIndices(HashSet<Integer> indices) {
		this.indices = indices;
		return this;
	}

}
