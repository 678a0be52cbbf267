/*
 * Keeps the minimum and maximum of the series it is built from and maps values onto [0, 1] by them
 * and back again; transform and inverseTransform share those stored bounds, so a scaler built on
 * one series can scale and unscale others.
 */
package com.norvatia.ml.timeseries.utils;

import java.util.Arrays;

/** Scales a series into [0, 1] by its own minimum and maximum; a flat series scales to zeros. */
public class MinMaxScaler {

    private final double min;
    private final double max;

    public MinMaxScaler(double[] series) {
        // An empty series leaves both bounds at 0, so transform then yields zeros.
        this.min = Arrays.stream(series).min().orElse(0.0);
        this.max = Arrays.stream(series).max().orElse(0.0);
    }

    public double[] transform(double[] series) {
        double range = max - min;
        // Example: with min 2 and max 6, the value 4 maps to (4 - 2) / 4 = 0.5; values outside the
        // bounds land outside [0, 1].
        return Arrays.stream(series).map(value -> range == 0.0 ? 0.0 : (value - min) / range).toArray();
    }

    public double[] inverseTransform(double[] scaledSeries) {
        double range = max - min;
        // With a flat series the range is 0, so every scaled value maps back to min.
        return Arrays.stream(scaledSeries).map(value -> value * range + min).toArray();
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public static double[] minMaxScaling(double[] series) {
        return new MinMaxScaler(series).transform(series);
    }
}
