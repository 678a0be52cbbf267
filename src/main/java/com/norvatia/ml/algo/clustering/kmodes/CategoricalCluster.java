package com.norvatia.ml.algo.clustering.kmodes;

import java.util.HashSet;

/** A cluster of categorical rows: its mode and the positions of its rows. */
public class CategoricalCluster {

	String[] centroid = null;
	HashSet<Integer> index = null;

	protected CategoricalCluster(String[] centroid) {
		this.centroid = centroid;
	}

	public String[] getCentroid() {
		return centroid;
	}

	public HashSet<Integer> getIndex() {
		return index;
	}

	protected CategoricalCluster setIndex(HashSet<Integer> index) {
		this.index = index;
		return this;
	}
}
