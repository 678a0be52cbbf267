/*
 * Tries several curve shapes on the same data and keeps the best. The loop sets currentModel and
 * currentDegree before each inherited model call, which reads them back through the overridden
 * hooks to decide which columns to log-transform or expand into powers; a model that throws is
 * skipped.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Fits each allowed regression model by least squares and returns the best fit: the lowest
 * corrected RMSE, ties going to the higher corrected adjusted R squared. Without allowed models
 * every model is tried; a polynomial without a degree is fitted at degree 2.
 */
public class FitRegressionModel extends OLSRegression {

	/**
	 * Read by the hooks below; they describe the model being fitted and change on every loop pass.
	 */
	private RegressionModel currentModel = RegressionModel.LINEAR;
	private int currentDegree = 1;

	public QueryResult fit(double[] dependentVariable, double[][] independentVariables, OLSRegressionParameters parameters) throws MLException {
		return fit(dependentVariable, independentVariables, parameters.getRegressionModels(), parameters.getDegree(), parameters.isNoIntercept(), parameters.allowAlternativeModel());
	}

	public QueryResult fit(double[] dependentVariable, double[][] independentVariables, LinkedHashSet<RegressionModel> models, Integer degree,
			boolean isNoIntercept, boolean allowAlternativeModel) throws MLException {
		// A null degree is allowed; zero or negative is rejected before any model is tried.
		if (degree != null && degree < 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "4008, degree must be at least one !", null);
		}
		QueryResult bestFit = null;
		MLException lastFailure = null;
		// Models are tried in the set's insertion order, or the enum's declaration order when none
		// are given.
		for (RegressionModel model : (models == null || models.isEmpty()) ? Arrays.asList(RegressionModel.values()) : models) {
			currentDegree = model != RegressionModel.POLYNOMIAL ? 1 : degree != null ? degree : 2;
			// A polynomial of degree 1 is fitted as linear, so it gets no power expansion and no
			// recorded degree.
			currentModel = currentDegree == 1 ? (model == RegressionModel.POLYNOMIAL ? RegressionModel.LINEAR : model) : model;
			try {
				QueryResult fit = model(dependentVariable, independentVariables, isNoIntercept, allowAlternativeModel);
				// A fit marked as alternative is recorded as linear, matching how predict
				// evaluates it.
				fit.setRegressionModel(fit.isAlternativeModel() ? RegressionModel.LINEAR : currentModel);
				if (currentModel == RegressionModel.POLYNOMIAL) {
					fit.setDegree(currentDegree);
				}
				// Only a strictly better fit replaces the best, so on a full tie the earlier model
				// wins.
				if (bestFit == null || isBetter(fit, bestFit)) {
					bestFit = fit;
				}
			} catch (MLException failure) {
				// Single-model failures are not raised while another model succeeds; only the last
				// is rethrown if all fail.
				lastFailure = failure;
			}
		}
		if (bestFit == null) {
			throw lastFailure != null ? lastFailure : new MLException(StatusCode.BAD_REQUEST, "4006, Insufficeint training data.", null);
		}
		return bestFit;
	}

	private static boolean isBetter(QueryResult fit, QueryResult bestFit) {
		if (fit.getCorrectedRMSE() != bestFit.getCorrectedRMSE()) {
			return fit.getCorrectedRMSE() < bestFit.getCorrectedRMSE();
		}
		return fit.getCorrectedAdjustedRSquared() > bestFit.getCorrectedAdjustedRSquared();
	}

	@Override
	protected boolean useLnForIndependentVariables() {
		return currentModel == RegressionModel.LOGARITHMIC || currentModel == RegressionModel.POWER;
	}

	@Override
	protected boolean useLnForDependentVariable() {
		return currentModel == RegressionModel.EXPONENTIAL || currentModel == RegressionModel.POWER;
	}

	@Override
	protected double[][] compatibleIndependentVariables(double[][] independentVariables) {
		if (useLnForIndependentVariables()) {
			// Every value is logged, so a zero or negative feature becomes negative infinity or
			// NaN.
			return Arrays.stream(independentVariables).map(row -> Arrays.stream(row).map(Math::log).toArray()).toArray(double[][]::new);
		}
		if (currentModel == RegressionModel.POLYNOMIAL) {
			return Arrays.stream(independentVariables).map(FitRegressionModel.this::powers).toArray(double[][]::new);
		}
		return independentVariables;
	}

	/** Each value of the row raised to the powers 1 to the current degree. */
	private double[] powers(double[] row) {
		double[] powers = new double[row.length * currentDegree];
		for (int eachFeature = 0; eachFeature < row.length; eachFeature++) {
			for (int power = 1; power <= currentDegree; power++) {
				// Feature-major layout: row a, b at degree 2 becomes a, a², b, b².
				powers[eachFeature * currentDegree + power - 1] = Math.pow(row[eachFeature], power);
			}
		}
		return powers;
	}
}
