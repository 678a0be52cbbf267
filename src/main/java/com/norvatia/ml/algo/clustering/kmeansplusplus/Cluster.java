package com.norvatia.ml.algo.clustering.kmeansplusplus;

import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashSet;

/** A cluster of numeric rows: its centroid, the positions of its rows and the statistics of their distances. */
public class Cluster {

	double[] centroid = null;
	HashSet<Integer> index = null;
	BasicStatistics bstatistics = null;

	protected Cluster(double[] centroid) {
		this.centroid = centroid;
	}

	public double[] getCentroid() {
		return centroid;
	}

	protected void setCentroid(double[] centroid) {
		this.centroid = centroid;
	}

	public HashSet<Integer> getIndex() {
		return index;
	}

	protected void setIndex(HashSet<Integer> index) {
		this.index = index;
	}

	public BasicStatistics getBstatistics() {
		return bstatistics;
	}

	protected void setBstatistics(BasicStatistics bstatistics) {
		this.bstatistics = bstatistics;
	}
}
