/*
 * Groups points into k clusters and reports each point's cluster. cluster checks there are at
 * least k distinct points, seeds the centres, then alternates assignPoints and updateCenters,
 * which share the assignments array: one writes each point's centre index, the other averages the
 * points under each index. The final centres and assignments become CentroidCluster objects that
 * also record each point's position in the input list.
 */
package com.norvatia.ml.algo.clustering.kmeansplusplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.DoublePoint;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.EuclideanDistance;

/**
 * k-means++: the first centre is the given initial centroid, the others are drawn from the points
 * with probability proportional to their squared distance from the nearest centre chosen so far;
 * then Lloyd iterations until no point changes cluster or the iteration limit is reached. A
 * cluster left empty takes the point farthest from its own centre.
 */
public class KMeansPlusPlusClusterer<T extends Clusterable> {

	private final int k;
	private final int maxIterations;
	private final DistanceMeasure distanceMeasure = new EuclideanDistance();
	/**
	 * Fixed seed: a new clusterer given the same input and initial centroid picks the same
	 * centres; later calls on one instance continue the sequence.
	 */
	private final Random random = new Random(1);

	/**
	 * Centre index of each point, by position in the input list; getAssignments returns this array
	 * itself.
	 */
	private int[] assignments;
	private int totalIterations;

	public KMeansPlusPlusClusterer(int k) {
		// With no limit, iteration stops only when a pass moves no point.
		this(k, Integer.MAX_VALUE);
	}

	public KMeansPlusPlusClusterer(int k, int maxIterations) {
		this.k = k;
		this.maxIterations = maxIterations;
	}

	public List<CentroidCluster<T>> cluster(List<T> points, T initialCentroid) {
		int population = points.size();
		// Repeated rows count once, because points are compared by their printed coordinates.
		int distinctPoints = (int) points.stream().map(point -> Arrays.toString(point.getPoint())).distinct().count();
		if (distinctPoints < k) {
			throw new NumberIsTooSmallException(distinctPoints, k, false);
		}
		double[][] centers = chooseInitialCenters(points, initialCentroid);
		assignments = new int[population];
		// -1 matches no centre, so the first pass always reports a change.
		Arrays.fill(assignments, -1);
		totalIterations = 0;
		boolean changed = true;
		while (changed && totalIterations < maxIterations) {
			totalIterations++;
			changed = assignPoints(points, centers);
			// Centres are recomputed after every pass, the last included, so the returned centres
			// are the means of the final clusters.
			centers = updateCenters(points);
		}

		List<CentroidCluster<T>> clusters = new ArrayList<>(k);
		for (double[] center : centers) {
			clusters.add(new CentroidCluster<T>(new DoublePoint(center)));
		}
		// clusters is built in centre order, so an assignment value is also its cluster's index.
		for (int eachPoint = 0; eachPoint < population; eachPoint++) {
			clusters.get(assignments[eachPoint]).addPoint(points.get(eachPoint), eachPoint);
		}
		return clusters;
	}

	private double[][] chooseInitialCenters(List<T> points, T initialCentroid) {
		double[][] centers = new double[k][];
		// Copied, so later writes to the initial centroid's array do not move the first centre.
		centers[0] = initialCentroid.getPoint().clone();
		double[] minDistances = new double[points.size()];
		Arrays.fill(minDistances, Double.POSITIVE_INFINITY);
		for (int chosen = 1; chosen < k; chosen++) {
			double sum = 0.0;
			for (int eachPoint = 0; eachPoint < points.size(); eachPoint++) {
				double distance = distanceMeasure.compute(points.get(eachPoint).getPoint(), centers[chosen - 1]);
				// minDistances keeps each point's squared distance to its nearest centre so far,
				// so only the newest centre is measured each round.
				minDistances[eachPoint] = Math.min(minDistances[eachPoint], distance * distance);
				sum += minDistances[eachPoint];
			}
			int next = 0;
			if (sum > 0.0) {
				// Roulette draw: squared distances 1, 4, 0 give sum 5; a draw of 0.3 makes target
				// 1.5, still non-negative after subtracting 1 and negative after 4, so point 1 is
				// chosen.
				double target = random.nextDouble() * sum;
				while (next < points.size() - 1 && (target -= minDistances[next]) >= 0.0) {
					next++;
				}
			} else {
				// Every point sits on a chosen centre, so one is drawn uniformly.
				next = random.nextInt(points.size());
			}
			centers[chosen] = points.get(next).getPoint().clone();
		}
		return centers;
	}

	/** Moves each point to its nearest centre; true when any point moved. */
	private boolean assignPoints(List<T> points, double[][] centers) {
		boolean changed = false;
		for (int eachPoint = 0; eachPoint < points.size(); eachPoint++) {
			int nearest = 0;
			double nearestDistance = Double.POSITIVE_INFINITY;
			for (int eachCenter = 0; eachCenter < k; eachCenter++) {
				double distance = distanceMeasure.compute(points.get(eachPoint).getPoint(), centers[eachCenter]);
				// Strict less-than sends ties to the lowest-numbered centre.
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = eachCenter;
				}
			}
			changed |= assignments[eachPoint] != nearest;
			assignments[eachPoint] = nearest;
		}
		int[] sizes = new int[k];
		for (int assignment : assignments) {
			sizes[assignment]++;
		}
		// Refills empty clusters so updateCenters never divides by zero; the point comes only from
		// a cluster of two or more, so its donor never empties, and with at least k points such a
		// cluster exists.
		for (int eachCenter = 0; eachCenter < k; eachCenter++) {
			if (sizes[eachCenter] == 0) {
				int farthest = farthestPointOfSharedCluster(points, centers, sizes);
				sizes[assignments[farthest]]--;
				assignments[farthest] = eachCenter;
				sizes[eachCenter]++;
				changed = true;
			}
		}
		return changed;
	}

	private int farthestPointOfSharedCluster(List<T> points, double[][] centers, int[] sizes) {
		int farthest = -1;
		double farthestDistance = -1.0;
		for (int eachPoint = 0; eachPoint < points.size(); eachPoint++) {
			if (sizes[assignments[eachPoint]] > 1) {
				double distance = distanceMeasure.compute(points.get(eachPoint).getPoint(), centers[assignments[eachPoint]]);
				if (distance > farthestDistance) {
					farthestDistance = distance;
					farthest = eachPoint;
				}
			}
		}
		return farthest;
	}

	private double[][] updateCenters(List<T> points) {
		int dimension = points.get(0).getPoint().length;
		double[][] centers = new double[k][dimension];
		int[] sizes = new int[k];
		for (int eachPoint = 0; eachPoint < points.size(); eachPoint++) {
			double[] point = points.get(eachPoint).getPoint();
			for (int eachDimension = 0; eachDimension < dimension; eachDimension++) {
				centers[assignments[eachPoint]][eachDimension] += point[eachDimension];
			}
			sizes[assignments[eachPoint]]++;
		}
		for (int eachCenter = 0; eachCenter < k; eachCenter++) {
			for (int eachDimension = 0; eachDimension < dimension; eachDimension++) {
				centers[eachCenter][eachDimension] /= sizes[eachCenter];
			}
		}
		return centers;
	}

	public int[] getAssignments() {
		return assignments;
	}

	public int getTotalIterations() {
		return totalIterations;
	}
}
