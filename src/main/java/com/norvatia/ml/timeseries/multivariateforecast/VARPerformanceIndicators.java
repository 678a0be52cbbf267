/*
 * Scores a fitted vector autoregression from its residuals and coefficients. getAIC turns the
 * log-determinant of the residual cross-product into an information criterion. calculateFEVD
 * splits each variable's forecast error variance, horizon by horizon, into shares from each
 * orthogonalised shock. It chains the static helpers in order: calculateMACoefficients builds
 * moving-average matrices, calculateMSE accumulates forecast error covariances from them, and
 * reshapeArray regroups the per-horizon results by variable. Residuals have one row per variable
 * and one column per observation.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.wrapper.util.MathUtils;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

public class VARPerformanceIndicators {
	double[][] residuals = null;
	double[][] coefficientMatrix = null;
	int modelParameters = 0;
	int lag = 0;
	int variables = 0;
	/**
	 * Observation count minus lag; it divides the residual cross-product and scales the AIC
	 * penalty.
	 */
	int observationMinusLag = 0;
	int forecastPoints = 0;
	double aic = 0d;

	VARPerformanceIndicators(int variable, int observation, double[][] residuals, int modelParameters, int lag, double[][] coefficientMatrix, int forecast) {
		this.residuals = residuals;
		this.modelParameters = modelParameters;
		this.lag = lag;
		// The variable count comes from the residual row count; the variable argument is not
		// stored.
		variables = this.residuals.length;
		observationMinusLag = observation - this.lag;
		this.coefficientMatrix = coefficientMatrix;
		this.forecastPoints = forecast;
	}

	/**
	 * Forms the variables-by-variables cross-product of the residuals and divides it by
	 * observationMinusLag, leaving a plain sum when that is zero. It returns the log of the LU
	 * determinant, so a zero determinant gives negative infinity and a negative one gives NaN.
	 */
	protected double getLikelihood() {
		double[][] sse = MatrixUtils.createRealMatrix(residuals).multiply(MatrixUtils.createRealMatrix(residuals).transpose()).getData();
		if (observationMinusLag != 0) {
			for (int eachRow = 0; eachRow < sse.length; eachRow++) {
				for (int eachColumn = 0; eachColumn < sse[0].length; eachColumn++) {
					sse[eachRow][eachColumn] = sse[eachRow][eachColumn] / observationMinusLag;
				}
			}
		}
		LUDecomposition luDecomposition = new LUDecomposition(MatrixUtils.createRealMatrix(sse));
		double determinant = luDecomposition.getDeterminant();
		return Math.log(determinant);
	}

	/**
	 * Adds a penalty of 2/(observations - lag) times (lag*k*k + k) parameters; for example, 3
	 * variables, lag 2 and 100 effective observations give 21 parameters and a penalty of 0.42.
	 * The unrounded value is kept in aic and the rounded one is returned.
	 */
	public double getAIC() {
		double freeParameters = ((lag * Math.pow(variables, 2)) + variables);
		aic = getLikelihood() + ((double) 2 / observationMinusLag) * freeParameters;
		return MathUtils.fourDecimalFormat(aic);
	}

	/**
	 * forecastPoints must be at least 1 because irfs[0] is read, and the residual covariance must
	 * be positive definite, or the Cholesky step throws.
	 */
	public RealMatrix[] calculateFEVD() {
		RealMatrix residualMatrix = MatrixUtils.createRealMatrix(residuals);

		// Covariance of the matrix or the residual variance covariance matrix
		Covariance covariance = new Covariance(residualMatrix.transpose());

		// Covariance treats rows as observations, hence the transpose; the variables-by-variables
		// result is reused by calculateMSE.
		RealMatrix residualCovariance = covariance.getCovarianceMatrix();

		CholeskyDecomposition decomposition = new CholeskyDecomposition(residualCovariance);

		// L times its transpose gives the residual covariance, which is why the squared orthogonal
		// responses add up to the MSE diagonal.
		RealMatrix lowerTriangularMatrix = decomposition.getL();

		RealMatrix[] maCoefficients = calculateMACoefficients(lowerTriangularMatrix, coefficientMatrix, forecastPoints);

		RealMatrix[] orthogonalIRF = new RealMatrix[maCoefficients.length];

		// Orthogonalized impulse responses: each MA coefficient matrix times the Cholesky factor
		for (int i = 0; i < maCoefficients.length; i++) {
			orthogonalIRF[i] = maCoefficients[i].multiply(lowerTriangularMatrix);
		}

		int numRows = orthogonalIRF[0].getRowDimension();

		int numColumn = orthogonalIRF[0].getColumnDimension();

		// Running sums of element-wise squares over horizons 0..i, so irfs[i] entry (j, k) is the
		// part of variable j's error variance due to shock k.
		RealMatrix[] irfs = new RealMatrix[forecastPoints];

		for (int i = 0; i < forecastPoints; i++) {
			RealMatrix squaredMatrix = orthogonalIRF[i].copy();

			for (int row = 0; row < numRows; row++) {
				for (int col = 0; col < numColumn; col++) {
					double squaredValue = squaredMatrix.getEntry(row, col) * squaredMatrix.getEntry(row, col);
					squaredMatrix.setEntry(row, col, squaredValue);
				}
			}

			if (i > 0) {
				irfs[i] = irfs[i - 1].add(squaredMatrix);
			} else {
				irfs[i] = squaredMatrix;
			}
		}

		// Cumulative forecast error covariance for each horizon
		RealMatrix[] mse = calculateMSE(maCoefficients, forecastPoints, residualCovariance);

		int periods = mse.length;

		double[][] mseDiagonal = new double[periods][variables];

		for (int i = 0; i < periods; i++) {
			for (int j = 0; j < variables; j++) {
				mseDiagonal[i][j] = mse[i].getEntry(j, j);
			}
		}

		RealMatrix meanSquaredError = MatrixUtils.createRealMatrix(mseDiagonal);

		int numVariables = irfs[0].getRowDimension();
		int numCols = irfs[0].getColumnDimension();

		RealMatrix[] fevd = new RealMatrix[periods];

		for (int i = 0; i < periods; i++) {
			RealMatrix irfsTransposed = irfs[i].transpose();
			double[] mseRow = meanSquaredError.getRow(i);

			double[][] fevdData = new double[numVariables][numCols];

			for (int j = 0; j < numCols; j++) {
				double[] irfsColumn = irfsTransposed.getColumn(j);

				for (int k = 0; k < numVariables; k++) {
					// Divides irfs[i] entry (j, k) by variable j's MSE; after the transpose below,
					// row j holds variable j's shares, which sum to 1.
					fevdData[k][j] = irfsColumn[k] / mseRow[j];
				}
			}

			fevd[i] = MatrixUtils.createRealMatrix(fevdData).transpose();
		}

		// Regrouped into one matrix per variable, with rows by horizon and columns by shock.
		return reshapeArray(fevd);
	}

	/**
	 * phi_0 is the identity, and phi_i is the sum over j of phi_{i-j} times the j-th k-by-k column
	 * block of coefficientMatrix. Only as many blocks as fit in its columns are used; for example,
	 * 2 variables and 4 columns give lags 1 and 2. It returns forecastPoints + 1 matrices.
	 */
	public static RealMatrix[] calculateMACoefficients(RealMatrix lowerTriangularMatrix, double[][] coefficientMatrix, int forecastPoints) {
		int attributes = coefficientMatrix.length;

		RealMatrix[] phis = new RealMatrix[forecastPoints + 1];
		phis[0] = MatrixUtils.createRealIdentityMatrix(attributes);

		// Iterate through the algorithm step by step accumulating for each lag value
		for (int i = 1; i <= forecastPoints; i++) {
			phis[i] = MatrixUtils.createRealMatrix(attributes, attributes);

			// Accumulate for this forecast period
			// one block of coefficients a lag, as many lags as the coefficients hold
			for (int j = 1; j <= i && j * attributes <= coefficientMatrix[0].length; j++) {
				RealMatrix dotProduct = phis[i - j].multiply(MatrixUtils.createRealMatrix(coefficientMatrix).getSubMatrix(0, attributes - 1, (j - 1) * attributes, j * attributes - 1));
				phis[i] = phis[i].add(dotProduct);
			}
		}

		return phis;
	}

	/**
	 * Uses phi_0 to phi_{forecastPoints-1}: entry h is the running sum of phi times the covariance
	 * times phi transposed, so entry 0 equals the residual covariance.
	 */
	public static RealMatrix[] calculateMSE(RealMatrix[] maCoefficients, int forecastPoints, RealMatrix residualCovariance) {
		int dimension = residualCovariance.getRowDimension();

		RealMatrix[] forcCovs = new RealMatrix[forecastPoints];

		// Starts from a zero matrix, so the first sum is only the h = 0 term.
		RealMatrix prior = MatrixUtils.createRealMatrix(dimension, dimension).scalarMultiply(0);

		for (int h = 0; h < forecastPoints; h++) {
			RealMatrix phi = maCoefficients[h];
			RealMatrix forecastCovariance = phi.multiply(residualCovariance).multiply(phi.transpose());
			forcCovs[h] = prior.add(forecastCovariance);
			prior = forcCovs[h];
		}

		return forcCovs;
	}

	/**
	 * Turns H matrices of size k by k into k matrices of size H by k, where output[i] row j is
	 * input[j] row i. The inputs must be square, since the row count also sets the width.
	 */
	public static RealMatrix[] reshapeArray(RealMatrix[] inputArray) {
		int numRows = inputArray[0].getRowDimension();
		int numCols = inputArray.length;

		RealMatrix[] reshapedArray = new RealMatrix[numRows];

		for (int i = 0; i < numRows; i++) {
			RealMatrix rowMatrices = MatrixUtils.createRealMatrix(numCols, numRows);

			for (int j = 0; j < numCols; j++) {
				rowMatrices.setRowMatrix(j, inputArray[j].getRowMatrix(i));
			}

			reshapedArray[i] = rowMatrices;
		}

		return reshapedArray;
	}

}
