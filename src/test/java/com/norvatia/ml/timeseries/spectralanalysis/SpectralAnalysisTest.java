/*
 * Checks FourierTransform period detection and entropy, FrequencyDomainOperations extension and
 * FrequencyValidation, all on seeded sine series with or without noise and trend.
 */
package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;

import org.junit.jupiter.api.Test;

class SpectralAnalysisTest {

    static double[] seasonal(int n, int period, double slope) {
        // The fixed seed 5 makes each call repeatable. Each point is a level of 10, the given
        // slope times t, a sine of amplitude 5 and noise with standard deviation 0.5.
        Random random = new Random(5);
        double[] series = new double[n];
        for (int t = 0; t < n; t++) {
            series[t] = 10 + slope * t + 5 * Math.sin(2 * Math.PI * t / period) + random.nextGaussian() * 0.5;
        }
        return series;
    }

    @Test
    void findsThePeriodOfASeasonalSeriesAndNoneInNoise() throws MLException {
        FourierTransform seasonal = new FourierTransform(seasonal(168, 24, 0));
        assertTrue(seasonal.isSeasonal());
        assertEquals(24, seasonal.getFundamentalFrequency());
        // The same seasonal series is expected to give 24 for argument 7 but 0 for argument 30.
        assertEquals(24, seasonal.getTopValidFrequency(7));
        assertEquals(0, seasonal.getTopValidFrequency(30));

        Random random = new Random(11);
        double[] noise = new double[168];
        for (int t = 0; t < noise.length; t++) {
            noise[t] = random.nextGaussian();
        }
        // Pure unit noise, with the flag false. It must show no season and a fundamental frequency
        // of 0, and have higher entropy than the seasonal series.
        FourierTransform flat = new FourierTransform(noise, false);
        assertFalse(flat.isSeasonal());
        assertEquals(0, flat.getFundamentalFrequency());
        assertTrue(flat.getEntropy() > seasonal.getEntropy());
    }

    @Test
    void extendsASeasonalSeries() throws MLException {
        double[] series = seasonal(96, 12, 0);
        FrequencyDomainOperations operations = new FrequencyDomainOperations(series, false);
        // 96 points plus 12 forecast steps give 108. Index 99 is three steps past the end, where
        // 99/12 = 8.25 periods puts the sine at its peak, so the noiseless value is 10 + 5 = 15,
        // allowed an error of 1.
        double[] forecast = operations.ifftForecast(12);
        assertEquals(108, forecast.length);
        assertEquals(10 + 5 * Math.sin(2 * Math.PI * 99 / 12), forecast[99], 1.0);
        assertTrue(operations.getEstimatedParametersCount() >= 3);
    }

    @Test
    void validatesOnlyTheTruePeriodOfATrendedSeries() throws MLException {
        // A slope of 0.4 over 120 points adds 48 of trend, yet period 12 must still validate and
        // 17 must not.
        double[] series = seasonal(120, 12, 0.4);
        assertTrue(FrequencyValidation.isFrequencyValid(series, 12));
        assertFalse(FrequencyValidation.isFrequencyValid(series, 17));
    }
}
