/*
 * Wraps one numeric row as a Clusterable; getPoint returns the array it was given, not a copy.
 */
package com.norvatia.ml.algo.clustering.kmeansplusplus;

import org.apache.commons.math3.ml.clustering.Clusterable;

/** One row to cluster. */
public class ClusterableData implements Clusterable {

	private final double[] point;

	public ClusterableData(double[] point) {
		this.point = point;
	}

	@Override
	public double[] getPoint() {
		return point;
	}
}
