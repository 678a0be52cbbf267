package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import java.util.ArrayList;
import java.util.List;

/**
 * The medcouple, a robust measure of skewness in [-1, 1]: the median of
 * ((x_j - m) - (m - x_i)) / (x_j - x_i) over pairs x_i <= m <= x_j around the median m. Pairs of
 * values tied at the median take the sign kernel: -1, 0 or +1 by their places in the tied block.
 * Takes sorted data and leaves it as it is.
 */
public class Medcouple {

	public double evaluate(double[] sortedSamples) {
		int n = sortedSamples.length;
		double median = n % 2 == 0 ? (sortedSamples[n / 2 - 1] + sortedSamples[n / 2]) / 2d : sortedSamples[n / 2];
		int firstTied = 0, tied = 0;
		while (firstTied < n && sortedSamples[firstTied] < median) {
			firstTied++;
		}
		while (firstTied + tied < n && sortedSamples[firstTied + tied] == median) {
			tied++;
		}
		List<Double> kernels = new ArrayList<>();
		for (int i = 0; i < firstTied + tied; i++) {
			for (int j = firstTied; j < n; j++) {
				double lower = sortedSamples[i], upper = sortedSamples[j];
				if (lower == median && upper == median) {
					kernels.add((double) Integer.signum(tied - 1 - (i - firstTied) - (j - firstTied)));
				} else {
					kernels.add(((upper - median) - (median - lower)) / (upper - lower));
				}
			}
		}
		double[] sorted = kernels.stream().mapToDouble(Double::doubleValue).sorted().toArray();
		int size = sorted.length;
		return size == 0 ? 0d : size % 2 == 0 ? (sorted[size / 2 - 1] + sorted[size / 2]) / 2d : sorted[size / 2];
	}
}
