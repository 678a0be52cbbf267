/*
 * Fits an autoregression of a given order once, in the constructor, by ordinary least squares on
 * lagged copies of the series. It keeps the coefficients, their standard errors and the residuals
 * for the getters. A series that is too short, or data the regression library rejects, leaves all
 * three arrays empty.
 */
package com.norvatia.ml.timeseries.arima;

import java.util.Arrays;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * AR(p) by conditional least squares: each value regressed on the p before it. Coefficients are
 * [intercept, phi1..phip]; a fit that cannot be made leaves them empty.
 */
public class AutoRegression {

    private double[] coefficients = new double[0];
    private double[] coeffStdErrors = new double[0];
    private double[] residuals = new double[0];

    public AutoRegression(double[] signal, int order, boolean noIntercept) {
        // Each row pairs one value with the order values before it, so the first order values
        // serve only as lags. For example, 7 points at order 3 give 4 rows, which is not more than
        // order + 1, so nothing is fitted.
        int rows = signal.length - order;
        if (rows <= order + 1) {
            return;
        }
        double[] response = Arrays.copyOfRange(signal, order, signal.length);
        double[][] lagged = new double[rows][order];
        for (int t = 0; t < rows; t++) {
            for (int lag = 1; lag <= order; lag++) {
                // Column lag - 1 holds the value lag steps back; at order 2, row 0 regresses
                // signal[2] on signal[1] and signal[0].
                lagged[t][lag - 1] = signal[order + t - lag];
            }
        }
        try {
            OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
            regression.setNoIntercept(noIntercept);
            regression.newSampleData(response, lagged);
            double[] estimates = regression.estimateRegressionParameters();
            double[] errors = regression.estimateRegressionParametersStandardErrors();
            // Without an intercept the library returns only order estimates. Shifting them by one
            // keeps phi_i at index i and leaves index 0 as a zero intercept.
            int offset = noIntercept ? 1 : 0;
            coefficients = new double[order + 1];
            coeffStdErrors = new double[order + 1];
            System.arraycopy(estimates, 0, coefficients, offset, estimates.length);
            System.arraycopy(errors, 0, coeffStdErrors, offset, errors.length);
            residuals = regression.estimateResiduals();
        } catch (MathIllegalArgumentException e) {
            // All three arrays are reset together, so a failure part way never leaves coefficients
            // without matching errors or residuals.
            coefficients = new double[0];
            coeffStdErrors = new double[0];
            residuals = new double[0];
        }
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    public double[] getCoeffStdErrors() {
        return coeffStdErrors;
    }

    public double[] getResiduals() {
        return residuals;
    }
}
