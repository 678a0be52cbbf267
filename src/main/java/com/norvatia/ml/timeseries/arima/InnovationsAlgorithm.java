/*
 * Estimates moving-average coefficients from a series' autocovariances by the innovations
 * recursion. It then replays the series with those coefficients and any given autoregressive ones
 * to get its one-step errors. estimateMAProcess must run before the getters, which otherwise
 * return empty arrays; each call replaces all three results.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * MA(q) coefficients by the innovations algorithm (Brockwell and Davis) on the autocovariances,
 * adjusted for an AR part where one is given, and the innovations of the series: the one-step
 * errors up to its end, zero over the forecast points.
 */
public class InnovationsAlgorithm {

    private double[] coefficientsMA = new double[0];
    private double[] stdErrorsMA = new double[0];
    private double[] innovations = new double[0];

    /**
     * @param coefficientsAR [intercept, phi1..phip], or empty
     */
    public void estimateMAProcess(double[] signal, double[] acvf, int orderForMovingAverage, int maxLag, int forecastPoints,
            double[] coefficientsAR) throws MLException {
        int n = signal.length;
        // The recursion depth is capped both by maxLag and by the autocovariances available, since
        // step i reads acvf up to lag i.
        int m = Math.min(maxLag, acvf.length - 1);
        double[][] theta = new double[m + 1][m + 1];
        double[] v = new double[m + 1];
        v[0] = acvf[0];
        for (int i = 1; i <= m; i++) {
            for (int k = 0; k < i; k++) {
                double sum = acvf[i - k];
                for (int j = 0; j < k; j++) {
                    sum -= theta[k][k - j] * theta[i][i - j] * v[j];
                }
                // theta[i][j] is the j-th coefficient at step i. A zero variance v[k] gives a zero
                // coefficient instead of a division by zero.
                theta[i][i - k] = v[k] == 0d ? 0d : sum / v[k];
            }
            // v[i] is the one-step prediction variance after i steps: acvf[0] less the variance
            // the earlier coefficients already explain.
            v[i] = acvf[0];
            for (int j = 0; j < i; j++) {
                v[i] -= theta[i][i - j] * theta[i][i - j] * v[j];
            }
        }

        int orderForAR = coefficientsAR.length == 0 ? 0 : coefficientsAR.length - 1;
        coefficientsMA = new double[orderForMovingAverage];
        stdErrorsMA = new double[orderForMovingAverage];
        double squares = 1d;
        for (int j = 1; j <= orderForMovingAverage; j++) {
            // Coefficients come from the deepest row m, and lags beyond m count as zero. With AR
            // coefficients, phi_i times the row's value at lag j - i (1 at lag 0) is subtracted;
            // for example q = 1, p = 1 gives theta[m][1] - phi1.
            double coefficient = j <= m ? theta[m][j] : 0d;
            for (int i = 1; i <= Math.min(j, orderForAR); i++) {
                coefficient -= coefficientsAR[i] * (j - i == 0 ? 1d : (j - i <= m ? theta[m][j - i] : 0d));
            }
            coefficientsMA[j - 1] = coefficient;
            // The standard error grows with the squared theta values of earlier lags: for j = 1 it
            // is sqrt(1 / n), which is 0.1 for 100 points.
            stdErrorsMA[j - 1] = Math.sqrt(squares / n);
            double thetaJ = j <= m ? theta[m][j] : 0d;
            squares += thetaJ * thetaJ;
        }

        innovations = new double[n + forecastPoints];
        // The replay starts where every index t - i and t - j is in range. Earlier points, and the
        // forecastPoints slots past n, stay zero.
        int first = Math.max(orderForAR, orderForMovingAverage);
        for (int t = first; t < n; t++) {
            // The intercept is added only when at least one AR coefficient follows it.
            double estimate = orderForAR > 0 ? coefficientsAR[0] : 0d;
            for (int i = 1; i <= orderForAR; i++) {
                estimate += coefficientsAR[i] * signal[t - i];
            }
            for (int j = 1; j <= orderForMovingAverage; j++) {
                estimate += coefficientsMA[j - 1] * innovations[t - j];
            }
            innovations[t] = signal[t] - estimate;
        }
    }

    public double[] getCoefficientsMA() {
        return coefficientsMA;
    }

    public double[] getStdErrorsMA() {
        return stdErrorsMA;
    }

    public double[] getInnovations() {
        return innovations;
    }
}
