package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

/** Whether a series, its linear trend removed, shows the season that a caller names. */
public class FrequencyValidation {

    /**
     * True when the period (give or take one) is among the series' Fourier seasons, or when the
     * autocorrelation at the period is significant and a local peak.
     */
    public static boolean isFrequencyValid(double[] series, int frequency) throws MLException {
        FourierTransform transform = new FourierTransform(series, true);
        for (int period = frequency - 1; period <= frequency + 1; period++) {
            if (transform.getSeasonalityProfile().contains(period)) {
                return true;
            }
        }
        double[] detrended = FourierTransform.removeSlope(series);
        double mean = Arrays.stream(detrended).average().orElse(0d);
        detrended = Arrays.stream(detrended).map(value -> value - mean).toArray();
        double atPeriod = autocorrelation(detrended, frequency);
        return atPeriod > 1.96 / Math.sqrt(series.length)
                && atPeriod >= autocorrelation(detrended, frequency - 1)
                && atPeriod >= autocorrelation(detrended, frequency + 1);
    }

    private static double autocorrelation(double[] centred, int lag) {
        double numerator = 0d, denominator = 0d;
        for (int t = 0; t < centred.length; t++) {
            denominator += centred[t] * centred[t];
            if (t + lag < centred.length) {
                numerator += centred[t] * centred[t + lag];
            }
        }
        return denominator == 0d ? 0d : numerator / denominator;
    }
}
