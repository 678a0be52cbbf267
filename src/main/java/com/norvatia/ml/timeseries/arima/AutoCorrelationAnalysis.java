/*
 * Holds one analysis in its fields: populateAutoCorrelationAndCovariancePlots fills
 * autocovariances, autocorrelations and partial autocorrelations, and optimizeOrdersForARandMA
 * reads them to set both orders, computing them first only when none exist yet.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

/**
 * Sample autocovariance, autocorrelation and partial autocorrelation (Durbin-Levinson) of a
 * series by lag, and the AR and MA orders read off where the partial and plain autocorrelations
 * stop being significant (Box-Jenkins).
 */
public class AutoCorrelationAnalysis {

    /**
     * Each array is indexed by lag from 0; an empty autocorrelation array means nothing has been
     * computed yet.
     */
    private double[] lagsVsACVFs = new double[0];
    private double[] lagsVsACFs = new double[0];
    private double[] lagsVsPACFs = new double[0];
    private int optimalOrderForAutoRegression = 0;
    private int optimalOrderForMovingAverage = 0;

    /** The largest lag examined for n observations: min(n - 1, 10 log10 n), at least 1. */
    public static int maxLag(int observations) {
        // E.g. 100 observations give min(99, 20) = 20; 2 observations give min(1, 3) = 1.
        return Math.max(1, Math.min(observations - 1, (int) Math.floor(10 * Math.log10(observations))));
    }

    public void populateAutoCorrelationAndCovariancePlots(double[] signal) throws MLException {
        if (signal == null || signal.length < 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast two observations are needed for autocorrelation !", null);
        }
        int n = signal.length;
        int maxLag = maxLag(n);
        double mean = Arrays.stream(signal).average().orElse(0d);
        lagsVsACVFs = new double[maxLag + 1];
        lagsVsACFs = new double[maxLag + 1];
        for (int lag = 0; lag <= maxLag; lag++) {
            double sum = 0d;
            for (int t = 0; t + lag < n; t++) {
                sum += (signal[t] - mean) * (signal[t + lag] - mean);
            }
            // Dividing by n rather than the pair count keeps the sequence positive semidefinite.
            lagsVsACVFs[lag] = sum / n;
        }
        for (int lag = 0; lag <= maxLag; lag++) {
            // A constant series has zero variance, so it gets autocorrelation 1 at lag 0 and 0
            // elsewhere instead of a division by zero.
            lagsVsACFs[lag] = lagsVsACVFs[0] == 0d ? (lag == 0 ? 1d : 0d) : lagsVsACVFs[lag] / lagsVsACVFs[0];
        }
        lagsVsPACFs = durbinLevinson(lagsVsACFs);
    }

    private static double[] durbinLevinson(double[] acf) {
        int maxLag = acf.length - 1;
        double[] pacf = new double[maxLag + 1];
        pacf[0] = 1d;
        double[] phi = new double[maxLag + 1];
        double variance = 1d;
        for (int k = 1; k <= maxLag; k++) {
            double numerator = acf[k];
            for (int j = 1; j < k; j++) {
                numerator -= phi[j] * acf[k - j];
            }
            // phi holds the AR(k - 1) coefficients and variance the remaining error;
            // autocorrelations 1, 0.5, 0.25 give 0.5 at lag 1, variance 0.75, then (0.25 - 0.5 ×
            // 0.5) / 0.75 = 0 at lag 2.
            double phiKK = variance == 0d ? 0d : numerator / variance;
            // The update reads the old coefficients, so it writes into a copy.
            double[] next = phi.clone();
            next[k] = phiKK;
            for (int j = 1; j < k; j++) {
                next[j] = phi[j] - phiKK * phi[k - j];
            }
            phi = next;
            variance *= 1 - phiKK * phiKK;
            pacf[k] = phiKK;
        }
        return pacf;
    }

    public void optimizeOrdersForARandMA(double[] signal) throws MLException {
        // Existing results are reused as they are, so the signal then only sets n in the bound.
        if (lagsVsACFs.length == 0) {
            populateAutoCorrelationAndCovariancePlots(signal);
        }
        // 1.96/√n is the approximate 95% band for white-noise autocorrelations; 100 observations
        // give 0.196.
        double bound = 1.96 / Math.sqrt(signal.length);
        optimalOrderForAutoRegression = significantRun(lagsVsPACFs, bound);
        optimalOrderForMovingAverage = significantRun(lagsVsACFs, bound);
    }

    /** The last lag of the leading run of values beyond the bound. */
    private static int significantRun(double[] values, double bound) {
        int order = 0;
        // Starts at lag 1, since lag 0 is always 1, and stops at the first value inside the bound:
        // values 1, 0.6, 0.3, 0.1, 0.25 with bound 0.196 give order 2.
        while (order + 1 < values.length && Math.abs(values[order + 1]) > bound) {
            order++;
        }
        return order;
    }

    public int getOptimalOrderForAutoRegression() {
        return optimalOrderForAutoRegression;
    }

    public int getOptimalOrderForMovingAverage() {
        return optimalOrderForMovingAverage;
    }

    public double[] getLagsVsACFs() {
        return lagsVsACFs;
    }

    public double[] getLagsVsACVFs() {
        return lagsVsACVFs;
    }

    public double[] getLagsVsPACFs() {
        return lagsVsPACFs;
    }
}
