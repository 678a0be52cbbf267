package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * The augmented Dickey-Fuller unit-root test: the first differences are regressed on a constant,
 * the previous level and (n - 1)^(1/3) lagged differences. The series needs differencing when the
 * t statistic of the level does not fall below the 5% critical value (MacKinnon), that is when a
 * unit root cannot be rejected.
 */
public class AugmentedDickeyFuller {

	private final double[] series;
	private double[] zeroPaddedDiff;
	private boolean needsDiff = false;

	public AugmentedDickeyFuller(double[] series) {
		this.series = series;
	}

	/** The first differences behind a leading 0, so that they line up with the series. */
	public void computeDiff() {
		zeroPaddedDiff = new double[series.length];
		for (int t = 1; t < series.length; t++) {
			zeroPaddedDiff[t] = series[t] - series[t - 1];
		}
	}

	public void AugmentedDickeyFullerTest() {
		computeDiff();
		int n = series.length;
		int lags = (int) Math.floor(Math.cbrt(n - 1));
		int rows = n - 1 - lags;
		if (rows <= lags + 3) {
			return;
		}
		double[] response = new double[rows];
		double[][] regressors = new double[rows][lags + 1];
		for (int row = 0; row < rows; row++) {
			int t = row + lags + 1;
			response[row] = zeroPaddedDiff[t];
			regressors[row][0] = series[t - 1];
			for (int lag = 1; lag <= lags; lag++) {
				regressors[row][lag] = zeroPaddedDiff[t - lag];
			}
		}
		try {
			OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			regression.newSampleData(response, regressors);
			double tStatistic = regression.estimateRegressionParameters()[1] / regression.estimateRegressionParametersStandardErrors()[1];
			double criticalValue = -2.8621 - 2.738 / rows - 8.36 / ((double) rows * rows);
			needsDiff = !(tStatistic < criticalValue);
		} catch (MathIllegalArgumentException singular) {
			needsDiff = false;
		}
	}

	public double[] getZeroPaddedDiff() {
		return zeroPaddedDiff;
	}

	public boolean isNeedsDiff() {
		return needsDiff;
	}
}
