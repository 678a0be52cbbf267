/*
 * Fits ARIMA models to generated series, with orders that are given, searched, or chosen by the HK
 * strategy, and with a seasonal lag of 12. The tests then check the model string, the count of
 * fitted plus forecast values, and where the forecasts land. Each forecast array holds the series
 * length plus the horizon, so index n is the first step ahead. One test checks that differencing
 * and integration undo each other.
 */
package com.norvatia.ml.timeseries.arima;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ARIMATest {

    /** An AR(1) process around a rising line, with a season of 12 when asked. */
    static double[] series(int n, boolean seasonal) {
        // Seed 3 fixes the noise, so the thresholds below hold on every run.
        Random random = new Random(3);
        double[] series = new double[n];
        double noise = 0;
        for (int t = 0; t < n; t++) {
            // Each noise term keeps 0.6 of the previous one and adds a standard normal draw.
            noise = 0.6 * noise + random.nextGaussian();
            // The trend rises 0.5 per step, and the seasonal term has amplitude 10 and period 12.
            series[t] = 50 + 0.5 * t + noise + (seasonal ? 10 * Math.sin(2 * Math.PI * t / 12) : 0);
        }
        return series;
    }

    @Test
    void fitsWithGivenAndSearchedOrders() throws MLException {
        double[] series = series(120, false);
        ARIMAFitDetails given = new ARIMA().fitARIMA(series, new ARIMAParameters().setDoSeasonalARIMA(false)
                .setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(1).setOrderForDifferencing(1).setOrderForMovingAverage(1)), 10);
        assertEquals("(1,1,1)", given.getArimaModelString());
        // That is 120 fitted values plus 10 forecasts.
        assertEquals(130, given.getForecasts().length);
        // Index 125 is 25 steps after index 100, about 12.5 higher on the trend, so the forecast
        // should lie above series[100].
        assertTrue(given.getForecasts()[125] > series[100], "the forecast carries the rise on");

        ARIMAFitDetails searched = new ARIMA().fitARIMA(series, new ARIMAParameters().setDoSeasonalARIMA(false), 10);
        assertEquals(130, searched.getForecasts().length);
        assertTrue(searched.getPerformanceIndicators().getRMSE() < 3, "fits within the noise");

        ARIMAFitDetails hk = new ARIMA().fitARIMA(series, new ARIMAParameters().setDoSeasonalARIMA(false)
                .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), 10);
        assertEquals(130, hk.getForecasts().length);

        // Order 6 on 400 points gives 410 values: 400 fitted plus 10 forecasts.
        ARIMAFitDetails hkSix = new ARIMA().fitARIMA(series(400, false), new ARIMAParameters().setDoSeasonalARIMA(false)
                .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm)
                .setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(6).setOrderForMovingAverage(0)), 10);
        assertEquals(410, hkSix.getForecasts().length);
    }

    @Test
    void fitsASeasonalModel() throws MLException {
        double[] series = series(144, true);
        ARIMAFitDetails fit = new ARIMA().fitARIMA(series, new ARIMAParameters()
                .setSeasonalARIMAControls(new ARIMAControls[]{new ARIMAControls().setLag(12)}), 12);
        // The model string must show a seasonal part with lag 12.
        assertTrue(fit.getArimaModelString().contains("-12("), fit.getArimaModelString());
        assertEquals(156, fit.getForecasts().length);
        double[] forecasts = fit.getForecasts();
        // Because 144 is a multiple of 12, step 147 has phase 3, where the sine peaks, and step
        // 153 has phase 9, its trough.
        assertTrue(forecasts[144 + 3] > forecasts[144 + 9], "the season continues: a peak at 3, a trough at 9");
    }

    @Test
    void differencingAndIntegrationAreInverse() throws MLException {
        double[] series = series(40, true);
        // With lag 1 and order 2, integrate must rebuild the original values to within 1e-9.
        StationarityOperations operations = new StationarityOperations().setLag(1).setOrder(2);
        double[] differenced = operations.specificOrderDifferencing(series);
        assertArrayEquals(series, operations.integrate(differenced), 1e-9);
    }

    @Test
    void differencedForecastsContinueFromTheLastObservation() throws MLException {
        Random random = new Random(5);
        double[] walk = new double[100];
        for (int t = 1; t < walk.length; t++) {
            // The random walk starts at 0 and takes steps with a mean of 0.2.
            walk[t] = walk[t - 1] + 0.2 + random.nextGaussian();
        }
        // Because walk[0] is 0, walk[99]/99 is the average step over the 99 moves.
        double drift = walk[99] / 99;
        for (int[] order : new int[][]{{0, 1, 0}, {1, 1, 1}}) {
            ARIMAFitDetails fit = new ARIMA().fitARIMA(walk, new ARIMAParameters().setDoSeasonalARIMA(false)
                    .setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(order[0])
                            .setOrderForDifferencing(order[1]).setOrderForMovingAverage(order[2])), 5);
            // Both a plain (0,1,0) model and a (1,1,1) model must put the first forecast near the
            // last value plus one average step.
            assertEquals(walk[99] + drift, fit.getForecasts()[100], 0.5, fit.getArimaModelString());
        }
    }

    @Test
    void searchedSeasonalDifferencingForecastsATrendedSeason() throws MLException {
        double[] whole = series(156, true);
        // The last 12 of the 156 points are held back, so the search sees 144 points and forecasts
        // those 12.
        double[] series = Arrays.copyOf(whole, 144);
        ARIMAFitDetails searched = new ARIMA().fitARIMA(series, new ARIMAParameters()
                .setMaxSeasonalARIMAControls(new ARIMAControls[]{new ARIMAControls().setLag(12)}), 12);
        double error = 0;
        for (int t = 144; t < 156; t++) {
            // Summing each absolute error divided by 12 gives the mean absolute error over the
            // held-out season.
            error += Math.abs(searched.getForecasts()[t] - whole[t]) / 12;
        }
        assertTrue(error < 2, searched.getArimaModelString() + " " + error);
    }
}
