package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * Robust PCA by stable principal component pursuit: X = L + S + E, a low-rank matrix, a sparse
 * matrix of outliers and small noise, found by minimising
 * 1/2 |E|_F^2 + lpenalty |L|_* + spenalty |S|_1. S and L are updated in turn, S by soft
 * thresholding X - L and L by thresholding the singular values of X - S, until the objective
 * settles.
 */
public class RPCA {

	private static final int MAX_ITERATIONS = 1000;

	private final RealMatrix input;
	private final double lpenalty;
	private final double spenalty;
	private RealMatrix lowRank;
	private RealMatrix sparse;
	private RealMatrix error;
	private int iterations = 0;

	public RPCA(double[][] data, double lpenalty, double spenalty) {
		this.input = MatrixUtils.createRealMatrix(data);
		this.lpenalty = lpenalty;
		this.spenalty = spenalty;
		this.lowRank = input.scalarMultiply(0);
		this.sparse = input.scalarMultiply(0);
		this.error = input.scalarMultiply(0);
		decompose();
	}

	private void decompose() {
		double l1 = l1Norm(input);
		if (l1 == 0) {
			return;
		}
		double mu = input.getRowDimension() * input.getColumnDimension() / (4 * l1);
		double previous = 0.5 * Math.pow(input.getFrobeniusNorm(), 2);
		double tolerance = 1e-8 * previous;
		double change = Double.POSITIVE_INFINITY;
		while (change > tolerance && iterations < MAX_ITERATIONS) {
			sparse = softThreshold(input.subtract(lowRank), spenalty * mu);
			double nuclearNorm = singularValueThreshold(input.subtract(sparse), lpenalty * mu);
			error = input.subtract(lowRank).subtract(sparse);
			double objective = 0.5 * Math.pow(error.getFrobeniusNorm(), 2) + lpenalty * nuclearNorm + spenalty * l1Norm(sparse);
			change = Math.abs(previous - objective);
			previous = objective;
			mu = Math.max(0.01, standardDeviation(error) * Math.sqrt(2 * Math.max(input.getRowDimension(), input.getColumnDimension())));
			iterations++;
		}
	}

	private static double l1Norm(RealMatrix matrix) {
		double sum = 0;
		for (double[] row : matrix.getData()) {
			for (double value : row) {
				sum += Math.abs(value);
			}
		}
		return sum;
	}

	private static double standardDeviation(RealMatrix matrix) {
		StandardDeviation deviation = new StandardDeviation();
		for (double[] row : matrix.getData()) {
			for (double value : row) {
				deviation.increment(value);
			}
		}
		return deviation.getResult();
	}

	private static RealMatrix softThreshold(RealMatrix matrix, double threshold) {
		double[][] data = matrix.getData();
		for (double[] row : data) {
			for (int each = 0; each < row.length; each++) {
				row[each] = Math.signum(row[each]) * Math.max(Math.abs(row[each]) - threshold, 0);
			}
		}
		return MatrixUtils.createRealMatrix(data);
	}

	/** Sets the low-rank matrix to the matrix with its singular values shrunk by the threshold; returns their sum. */
	private double singularValueThreshold(RealMatrix matrix, double threshold) {
		SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
		double[] singularValues = svd.getSingularValues();
		double nuclearNorm = 0;
		for (int each = 0; each < singularValues.length; each++) {
			singularValues[each] = Math.max(singularValues[each] - threshold, 0);
			nuclearNorm += singularValues[each];
		}
		lowRank = svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues)).multiply(svd.getVT());
		return nuclearNorm;
	}

	public RealMatrix getLowRankMatrix() {
		return lowRank;
	}

	public RealMatrix getSparseMatrix() {
		return sparse;
	}

	public RealMatrix getErrorMatrix() {
		return error;
	}

	public int iterations() {
		return iterations;
	}
}
