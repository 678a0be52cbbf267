/*
 * Turns fitted coefficients into estimates: predict applies the fitted model's form to single
 * feature values, estimateLinear takes a weighted sum of several features.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;

/** Predictions of a fitted single-feature regression, and linear estimates from coefficients. */
public class ComputePredictions {

	public double[] predict(double[] independentVariable, QueryResult fit) {
		double[] coefficients = fit.getCoefficients();
		double intercept = fit.isNoIntercept() ? 0d : coefficients[0];
		// The intercept comes first unless it was left out, so slopes start at index first.
		int first = fit.isNoIntercept() ? 0 : 1;
		// An alternative-model fit is evaluated as a straight line.
		RegressionModel model = fit.isAlternativeModel() ? RegressionModel.LINEAR : fit.getRegressionModel();
		double[] predictions = new double[independentVariable.length];
		for (int eachPoint = 0; eachPoint < independentVariable.length; eachPoint++) {
			double x = independentVariable[eachPoint];
			switch (model) {
			case LOGARITHMIC:
				predictions[eachPoint] = intercept + coefficients[first] * Math.log(x);
				break;
			case EXPONENTIAL:
				predictions[eachPoint] = Math.exp(intercept + coefficients[first] * x);
				break;
			case POWER:
				// exp(a + b ln x) equals e^a times x^b.
				predictions[eachPoint] = Math.exp(intercept + coefficients[first] * Math.log(x));
				break;
			case POLYNOMIAL:
				double sum = intercept;
				for (int power = 1; power <= fit.getDegree(); power++) {
					// Power p uses coefficients[first + p - 1]: intercept 1, slopes 2 and 3,
					// degree 2 and x = 2 give 1 + 4 + 12 = 17.
					sum += coefficients[first + power - 1] * Math.pow(x, power);
				}
				predictions[eachPoint] = sum;
				break;
			default:
				predictions[eachPoint] = intercept + coefficients[first] * x;
			}
		}
		return predictions;
	}

	public double estimateLinear(double[] coefficients, double[] sample, boolean isNoIntercept) {
		int first = isNoIntercept ? 0 : 1;
		double estimate = isNoIntercept ? 0d : coefficients[0];
		for (int eachFeature = 0; eachFeature < sample.length; eachFeature++) {
			// E.g. coefficients 0.5, 2, 3 with sample 1, 4 give 0.5 + 2 + 12 = 14.5.
			estimate += coefficients[first + eachFeature] * sample[eachFeature];
		}
		return estimate;
	}
}
