/*
 * Runs bestFitETS on a trended series with a season of 12 and on a constant series, checking the
 * chosen model family, the length of the estimate and the forecast values.
 */
package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ExponentialSmoothingTest {

    @Test
    void picksASeasonalModelForATrendedSeasonalSeries() throws MLException {
        double[] series = new double[96];
        for (int t = 0; t < series.length; t++) {
            // The series has a trend of 1 per step, a season of amplitude 20 and period 12, and a
            // small t mod 5 term of up to 1.2.
            series[t] = 100 + t + 20 * Math.sin(2 * Math.PI * t / 12) + (t % 5) * 0.3;
        }
        ETSFitDetails fit = new ExponentialSmoothing().bestFitETS(series, new ETSParameters().setFrequency(12), 12);
        assertTrue(ETSParameters.SEASONAL_MODELS.contains(fit.getETSModel()), fit.getETSModel().name());
        // That is 96 fitted values plus 12 forecasts.
        assertEquals(108, fit.getEstimate().length);
        // At t = 100 the t mod 5 term is 0, and 100 mod 12 = 4 gives sin(2π/3), so the target is
        // about 217.3.
        double expected = 100 + 100 + 20 * Math.sin(2 * Math.PI * 100 / 12);
        assertEquals(expected, fit.getEstimate()[100], 5.0);
    }

    @Test
    void fitsAFlatSeries() throws MLException {
        double[] series = new double[30];
        Arrays.fill(series, 7.0);
        ETSFitDetails fit = new ExponentialSmoothing().bestFitETS(series, new ETSParameters(), 5);
        // Index 32 lies past the 30 observed values, so the forecast for a constant series must
        // stay at 7.
        assertEquals(7.0, fit.getEstimate()[32], 1e-6);
    }
}
