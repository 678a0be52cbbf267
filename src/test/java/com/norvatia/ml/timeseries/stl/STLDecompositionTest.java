/*
 * Checks the STLDecomposition components of the shared hourly series from ForecastTest.rows. It
 * also checks the additive, multiplicative and best STL models on a noiseless copy of the same
 * shape.
 */
package com.norvatia.ml.timeseries.stl;

import static com.norvatia.ml.timeseries.forecast.ForecastTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class STLDecompositionTest {

    @Test
    void decomposesASeasonalSeries() throws MLException {
        JSONObject components = new JSONObject(STLDecomposition.components(new TimeSeriesData(rows(0, 168, false))).toString());
        assertEquals(24, components.getInt("frequency"));
        assertEquals(168, components.getJSONArray("seasonalComponent").length());
        assertTrue(components.has("trendComponent") && components.has("residualComponent") && components.has("seasonalityStrength"));
    }

    @Test
    void forecastsWithEachSTLModel() throws MLException {
        // Time runs 1 to 168 while the series is indexed 0 to 167: the same trend and daily sine,
        // without noise.
        double[] time = IntStream.rangeClosed(1, 168).asDoubleStream().toArray();
        double[] series = IntStream.range(0, 168).mapToDouble(t -> 100 + 0.5 * t + 20 * Math.sin(2 * Math.PI * t / 24)).toArray();
        // Built for 168 points with a period of 24. Each model forecasts 24 steps, so every
        // Forecast must hold 168 + 24 = 192 estimates. The trailing 0 and 1 are passed the same
        // way to all three models.
        STLDecomposition stl = new STLDecomposition(168, 24);
        Forecast additive = stl.additiveModel(time, series, 24, 24, 0, 1);
        Forecast multiplicative = stl.multiplicativeModel(time, series, 24, 24, 0, 1);
        Forecast best = stl.bestSTLModel(time, series, 24, 24, 0, 1);
        for (Forecast forecast : new Forecast[]{additive, multiplicative, best}) {
            assertEquals(192, forecast.getEstimates().length);
        }
        // The best model's RMSE must equal the lower of the additive and multiplicative RMSEs
        // within 1e-9.
        assertEquals(Math.min(additive.getPerformanceIndicators().getRMSE(), multiplicative.getPerformanceIndicators().getRMSE()),
                best.getPerformanceIndicators().getRMSE(), 1e-9);
        assertEquals(ForecastParameters.STLModel.ADDITIVE, additive.getSTLForecastFitDetails().getSTLModel());
    }
}
