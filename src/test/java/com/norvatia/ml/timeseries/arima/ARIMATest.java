package com.norvatia.ml.timeseries.arima;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;

import org.junit.jupiter.api.Test;

class ARIMATest {

    /** An AR(1) process around a rising line, with a season of 12 when asked. */
    static double[] series(int n, boolean seasonal) {
        Random random = new Random(3);
        double[] series = new double[n];
        double noise = 0;
        for (int t = 0; t < n; t++) {
            noise = 0.6 * noise + random.nextGaussian();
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
        assertEquals(130, given.getForecasts().length);
        assertTrue(given.getForecasts()[125] > series[100], "the forecast carries the rise on");

        ARIMAFitDetails searched = new ARIMA().fitARIMA(series, new ARIMAParameters().setDoSeasonalARIMA(false), 10);
        assertEquals(130, searched.getForecasts().length);
        assertTrue(searched.getPerformanceIndicators().getRMSE() < 3, "fits within the noise");

        ARIMAFitDetails hk = new ARIMA().fitARIMA(series, new ARIMAParameters().setDoSeasonalARIMA(false)
                .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm), 10);
        assertEquals(130, hk.getForecasts().length);
    }

    @Test
    void fitsASeasonalModel() throws MLException {
        double[] series = series(144, true);
        ARIMAFitDetails fit = new ARIMA().fitARIMA(series, new ARIMAParameters()
                .setSeasonalARIMAControls(new ARIMAControls[]{new ARIMAControls().setLag(12)}), 12);
        assertTrue(fit.getArimaModelString().contains("-12("), fit.getArimaModelString());
        assertEquals(156, fit.getForecasts().length);
        double[] forecasts = fit.getForecasts();
        assertTrue(forecasts[144 + 3] > forecasts[144 + 9], "the season continues: a peak at 3, a trough at 9");
    }

    @Test
    void differencingAndIntegrationAreInverse() throws MLException {
        double[] series = series(40, true);
        StationarityOperations operations = new StationarityOperations().setLag(1).setOrder(2);
        double[] differenced = operations.specificOrderDifferencing(series);
        assertArrayEquals(series, operations.integrate(differenced), 1e-9);
    }
}
