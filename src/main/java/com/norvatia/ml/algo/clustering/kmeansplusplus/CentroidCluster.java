package com.norvatia.ml.algo.clustering.kmeansplusplus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.ml.clustering.Clusterable;

/** A cluster found by {@link KMeansPlusPlusClusterer}: its centre, its points and their positions in the clustered list. */
public class CentroidCluster<T extends Clusterable> extends org.apache.commons.math3.ml.clustering.CentroidCluster<T> {

	private static final long serialVersionUID = 1L;

	private final List<Integer> index = new ArrayList<>();

	public CentroidCluster(Clusterable center) {
		super(center);
	}

	void addPoint(T point, int position) {
		addPoint(point);
		index.add(position);
	}

	public List<Integer> getIndex() {
		return index;
	}
}
