package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The periodogram of a series (its discrete Fourier transform at k = 1..n/2, the mean removed)
 * and what it tells of seasonality. A frequency here is a period in samples, n/k rounded; 0 means
 * no season. The seasonality profile holds the periods of the periodogram's local peaks that are
 * significant both against the whole periodogram (Fisher's g-test) and against their neighbouring
 * frequencies, strongest first, from 2 to under n/2 (two full seasons).
 */
public class FourierTransform {

    private static final double SIGNIFICANCE = 0.01;

    protected final int length;
    protected final double mean;
    protected final double[] real;
    protected final double[] imaginary;
    protected final double[] power;
    protected final List<Integer> significantBins;
    private final List<Integer> seasonalityProfile;

    public FourierTransform(double[] series) throws MLException {
        this(series, false);
    }

    /**
     * @param detrend whether to remove the least-squares line before the transform
     */
    public FourierTransform(double[] series, boolean detrend) throws MLException {
        if (series == null || series.length < 4) {
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast four points are needed for the Fourier transform !", null);
        }
        double[] signal = detrend ? removeSlope(series) : series;
        length = signal.length;
        mean = Arrays.stream(signal).average().orElse(0d);
        int bins = length / 2;
        real = new double[bins + 1];
        imaginary = new double[bins + 1];
        power = new double[bins + 1];
        for (int k = 1; k <= bins; k++) {
            for (int t = 0; t < length; t++) {
                double angle = 2 * Math.PI * k * t / length;
                real[k] += (signal[t] - mean) * Math.cos(angle);
                imaginary[k] -= (signal[t] - mean) * Math.sin(angle);
            }
            power[k] = real[k] * real[k] + imaginary[k] * imaginary[k];
        }
        significantBins = findSignificantPeaks();
        seasonalityProfile = significantBins.stream().map(this::period).distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    /** The series less its least-squares slope. */
    protected static double[] removeSlope(double[] series) throws MLException {
        return TimeSeriesUtils.detrend(series, TimeSeriesUtils.simpleRegressionWOprecheck(series)[1]);
    }

    private List<Integer> findSignificantPeaks() {
        int bins = power.length - 1;
        double total = Arrays.stream(power).sum();
        List<Integer> peaks = new ArrayList<>();
        if (total <= 0d) {
            return peaks;
        }
        List<Integer> candidates = IntStream.rangeClosed(1, bins)
                .filter(k -> power[k] > power[k - 1] && (k == bins || power[k] >= power[k + 1]))
                .boxed().sorted(Comparator.comparingDouble((Integer k) -> power[k]).reversed()).collect(Collectors.toList());
        for (int k : candidates) {
            double g = power[k] / total;
            double pValue = bins * Math.pow(1 - g, bins - 1);
            double localPValue = bins * Math.exp(-power[k] / localBackground(k));
            int period = period(k);
            if (pValue < SIGNIFICANCE && localPValue < SIGNIFICANCE && period >= 2 && 2 * period < length) {
                peaks.add(k);
            }
        }
        return peaks;
    }

    /**
     * The mean power expected around a bin, from the median of its neighbours (the bin and those
     * next to it left out), so that a peak must also stand out of a coloured background.
     */
    private double localBackground(int bin) {
        int bins = power.length - 1;
        int width = Math.max(4, bins / 16);
        double[] neighbours = IntStream.rangeClosed(Math.max(1, bin - width), Math.min(bins, bin + width))
                .filter(k -> Math.abs(k - bin) > 1).mapToDouble(k -> power[k]).sorted().toArray();
        if (neighbours.length == 0) {
            return Double.MIN_VALUE;
        }
        double median = neighbours.length % 2 == 0 ? (neighbours[neighbours.length / 2 - 1] + neighbours[neighbours.length / 2]) / 2
                : neighbours[neighbours.length / 2];
        return Math.max(median / Math.log(2), Double.MIN_VALUE);
    }

    private int period(int bin) {
        return (int) Math.round((double) length / bin);
    }

    public boolean isSeasonal() {
        return !seasonalityProfile.isEmpty();
    }

    public int getFundamentalFrequency() {
        return seasonalityProfile.isEmpty() ? 0 : seasonalityProfile.get(0);
    }

    public List<Integer> getSeasonalityProfile() {
        return seasonalityProfile;
    }

    /** The strongest period of at least the given length, or 0. */
    public int getTopValidFrequency(int leastSeason) {
        return seasonalityProfile.stream().filter(period -> period >= leastSeason).findFirst().orElse(0);
    }

    /** Spectral entropy normalised to [0, 1]: 0 for a single pure tone, 1 for flat noise. */
    public double getEntropy() {
        double total = Arrays.stream(power).sum();
        int bins = power.length - 1;
        if (total <= 0d || bins < 2) {
            return 0d;
        }
        double entropy = 0d;
        for (int k = 1; k <= bins; k++) {
            double p = power[k] / total;
            if (p > 0) {
                entropy -= p * Math.log(p);
            }
        }
        return entropy / Math.log(bins);
    }
}
