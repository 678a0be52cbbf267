package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;

/**
 * Differences and re-integrates a signal. lags keeps the input to each differencing step so
 * integrate can rebuild the series in reverse, and signalStatistics describes the last signal
 * produced.
 */
public class StationarityOperations {

    private int order = 0;
    private int lag = 1;
    private ArrayList<double[]> lags = null;
    private BasicStatistics signalStatistics = null;

    /**
     * Differences the signal as many times as the configured order
     *
     * @param series signal to difference
     * @return differenced signal, or the series itself when the order is zero
     * @throws MLException
     */
    public double[] specificOrderDifferencing(double[] series) throws MLException {
        // With order zero, no copy is made: lags and the return value both refer to the caller's
        // array.
        if (order == 0) {
            signalStatistics = new BasicStatistics(series);
            lags = new ArrayList<>();
            lags.add(series);
            return series;
        }
        int observations = series.length;
        double[] signal = new double[observations];
        // Copied so that lags.get(0) does not share the caller's array.
        System.arraycopy(series, 0, signal, 0, observations);
        lags = new ArrayList<>();

        for (int eachDifferencing = 0; eachDifferencing < order; eachDifferencing++) {
            lags.add(signal);
            // Each step shortens the signal by lag. With 10 points, lag 1 and order 2, the result
            // has 8 points.
            signal = differentiate(signal, lag);
        }

        // getMean and meanCenteringSignal read these statistics, so they describe the differenced
        // signal, not the input.
        signalStatistics = new BasicStatistics(signal);
        return signal;
    }

    /**
     * Used for Trend Stationarity; keeps differencing while the standard deviation decreases
     *
     * @param series signal to difference
     * @param maxOrderForDifferencing maximum number of differencing steps
     * @return the signal with the lowest standard deviation found
     * @throws MLException
     */
    protected double[] optimizeOrderForDifferencing(double[] series, int maxOrderForDifferencing) throws MLException {
        int observations = series.length;
        signalStatistics = new BasicStatistics(series);
        double minStdev = signalStatistics.getStandardDeviation();
        double currentStdev = 0;

        double[] signal = new double[observations];

        double[] trendStationarySignal = new double[observations];
        System.arraycopy(series, 0, trendStationarySignal, 0, observations);

        BasicStatistics currentSignalStatistics = null;

        lags = new ArrayList<>();
        for (int eachIteration = 1; eachIteration <= maxOrderForDifferencing; eachIteration++) {
            lags.add(trendStationarySignal);
            signal = differentiate(trendStationarySignal, lag);
            currentSignalStatistics = new BasicStatistics(signal);
            currentStdev = currentSignalStatistics.getStandardDeviation();
            // Stops at the first step that does not lower the standard deviation and returns the
            // previous signal. order keeps the last step that improved it, or its earlier value if
            // none did.
            if (currentStdev >= minStdev) {
                return trendStationarySignal;
            }
            // keeping the lower standard deviation as the new minimum
            minStdev = currentStdev;
            signalStatistics = currentSignalStatistics;
            order = eachIteration;
            trendStationarySignal = new double[signal.length];
            System.arraycopy(signal, 0, trendStationarySignal, 0, signal.length);
        }

        // Removing last addition to lags if better stationary signal is not found
        // for the current iteration
        int checkOrderWithLags = lags.size();
        // integrate reads only lags below index order, so an entry past order would be unused.
        if (checkOrderWithLags > order) {
            lags.remove(order);
        }

        return trendStationarySignal;

    }

    /**
     * Single differencing at the configured lag. integrate(double[]) reverses it only when order
     * is 1, since it walks order entries of lags.
     */
    protected double[] seasonalStationarization(double[] series) throws MLException {
        lags = new ArrayList<>();
        lags.add(series);
        return differentiate(series, lag);
    }

    private double[] differentiate(double[] series, int lag) throws MLException {
        preCheck(series, lag);

        int observations = series.length;
        // Output has observations - lag points. For [3, 5, 9] with lag 1, the result is [2, 4].
        int signalDimension = observations - lag;
        double[] signal = new double[signalDimension];

        for (int eachObservation = 0; eachObservation < signalDimension; eachObservation++) {
            signal[eachObservation] = series[eachObservation + lag] - series[eachObservation];
        }

        return signal;
    }

    /**
     * Util method to reconstruct a differentiated signal
     *
     * @param signal differentiated signal
     * @param lag lag used for differencing
     * @param originalPriorObservations observations before differencing
     * @return reconstructed signal
     * @throws MLException
     */
    protected static double[] integrate(final double[] signal, final int lag, final double[] originalPriorObservations) throws MLException {
        // originalPriorObservations must hold at least lag values and at most signal.length + lag,
        // or the loops below index past an array.
        preCheck(signal, lag);

        int originalDimension = originalPriorObservations.length;
        int lags = signal.length;
        // Reverses differentiate. A signal of 2 with lag 1 rebuilds 3 points.
        int finalDimension = lags + lag;
        int eachObservation = 0;

        double[] reconstructedSeries = new double[finalDimension];

        // Setting priors with actual signal
        for (; eachObservation < lag; ++eachObservation) {
            reconstructedSeries[eachObservation] = originalPriorObservations[eachObservation];
        }

        // Reconstructing from the original observations while they are available
        for (; eachObservation < originalDimension; ++eachObservation) {
            // Rebuilds from the actual observations rather than earlier rebuilt values, so errors
            // do not accumulate. Priors [3, 5, 9] with signal [2, 4] give [3, 5, 9].
            reconstructedSeries[eachObservation] = originalPriorObservations[eachObservation - lag] + signal[eachObservation - lag];
        }

        // Reconstructing the remaining values from already reconstructed ones
        for (; eachObservation < finalDimension; ++eachObservation) {
            // Past the priors, each value builds on an already rebuilt one. A third signal value
            // of 1 appends 9 + 1 = 10.
            reconstructedSeries[eachObservation] = (eachObservation - lag < originalDimension ? originalPriorObservations[eachObservation - lag]
                    : reconstructedSeries[eachObservation - lag]) + signal[eachObservation - lag];
        }

        return reconstructedSeries;
    }

    /**
     * Re-populates and returns the original series using the priors and the given differentiated series
     *
     * @param signal differentiated signal that needs to be reconstructed into original format
     * @return original signal
     */
    protected double[] integrate(final double[] signal) throws MLException {
        int signalDimension = signal.length;
        double[] reconstructedSeries = new double[signalDimension];

        System.arraycopy(signal, 0, reconstructedSeries, 0, signalDimension);

        // Re-constructing the original series from differentiated signal
        for (int eachOrder = order - 1; eachOrder >= 0; eachOrder--) {
            reconstructedSeries = StationarityOperations.integrate(reconstructedSeries, lag, lags.get(eachOrder));
        }

        return reconstructedSeries;
    }

    public void meanCenteringSignal(double[] signal) {
        // signalStatistics stays null until one of the differencing methods has run.
        signalStatistics.meanCenteredSignal(signal);
    }

    protected double getMean() {
        return signalStatistics.getMean();
    }

    public StationarityOperations setOrder(int order) {
        this.order = order;
        return this;
    }

    protected int getOrder() {
        return order;
    }

    public StationarityOperations setLag(int lag) {
        this.lag = lag;
        return this;
    }

    /**
     * Requires a non-null series of at least 2 points, and lag below the series length.
     */
    private static void preCheck(double[] series, int lag) throws MLException {
        if (series == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4071, Series is null !", null);
        }

        int observations = series.length;
        if (observations < 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "4071, Series must have atleast 2 observations to operate !", null);
        }

        if (lag >= observations) {
            throw new MLException(StatusCode.BAD_REQUEST, "4071, lag must be less than available observations to apply stationarity operations !", null);
        }
    }

}
