package com.norvatia.ml.algo.regression.ols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.distribution.TDistribution;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OLSRegressionTest {

    /**
     * Each row is "y,x" with the target first, for x = 1..20. Starting at 1 keeps log x defined
     * for the logarithmic and power models.
     */
    static FormatFlexibleData rows(DoubleUnaryOperator curve) {
        List<String> rows = new ArrayList<>();
        for (int x = 1; x <= 20; x++) {
            rows.add(curve.applyAsDouble(x) + "," + x);
        }
        return new FormatFlexibleData(rows);
    }

    static JSONObject fit(DoubleUnaryOperator curve, JSONObject parameters) throws MLException {
        return new JSONArray(new OLSRegressionExecutor().execute(rows(curve), new OLSRegressionParameters(parameters), "ols").toJSON().toString()).getJSONObject(0);
    }

    @Test
    void fitsEachRegressionModel() throws MLException {
        // Coefficients are listed intercept first. EXPONENTIAL is fitted as ln y = 0.5 + 0.1x.
        // POWER is fitted as ln y = ln 2 + 1.5 ln x, which is why its first coefficient is ln 2.
        Object[][] cases = {
                {"LINEAR", (DoubleUnaryOperator) x -> 2 + 3 * x, new double[]{2, 3}},
                {"LOGARITHMIC", (DoubleUnaryOperator) x -> 1 + 2 * Math.log(x), new double[]{1, 2}},
                {"EXPONENTIAL", (DoubleUnaryOperator) x -> Math.exp(0.5 + 0.1 * x), new double[]{0.5, 0.1}},
                {"POWER", (DoubleUnaryOperator) x -> 2 * Math.pow(x, 1.5), new double[]{Math.log(2), 1.5}},
                {"POLYNOMIAL", (DoubleUnaryOperator) x -> 1 + x + 0.5 * x * x, new double[]{1, 1, 0.5}}};
        for (Object[] each : cases) {
            JSONObject result = fit((DoubleUnaryOperator) each[1], new JSONObject().put("regressionModels", new JSONArray().put(each[0])));
            assertEquals(each[0], result.getString("bestFitRegressionModel"));
            double[] coefficients = result.getJSONArray("coefficients").toList().stream().mapToDouble(c -> ((Number) c).doubleValue()).toArray();
            assertArrayEquals((double[]) each[2], coefficients, 1e-6, (String) each[0]);
        }
        JSONObject polynomial = fit(x -> 1 + x + 0.5 * x * x, new JSONObject().put("regressionModels", new JSONArray().put("POLYNOMIAL")));
        assertEquals(2, polynomial.getInt("degree"));
    }

    @Test
    void picksTheBestFitAmongAllowedModels() throws MLException {
        // With no regressionModels given, every model is allowed, and exp(0.3x) must pick
        // EXPONENTIAL.
        assertEquals("EXPONENTIAL", fit(x -> Math.exp(0.3 * x), new JSONObject()).getString("bestFitRegressionModel"));
        assertEquals("LOGARITHMIC", fit(x -> 4 + 3 * Math.log(x), new JSONObject().put("regressionModels",
                new JSONArray().put("LINEAR").put("LOGARITHMIC"))).getString("bestFitRegressionModel"));
        List<String> plane = new ArrayList<>();
        for (int x = 1; x <= 30; x++) {
            // Each row is "y,x1,x2" with x2 = 7x mod 11. y = 3 + 2·x1 − x2, plus a ripple of at
            // most 0.02 so the fit is not exact.
            plane.add((3 + 2 * x - (x * 7 % 11) + 0.01 * (x % 3)) + "," + x + "," + (x * 7 % 11));
        }
        JSONObject plain = new JSONArray(new OLSRegressionExecutor().execute(new FormatFlexibleData(plane),
                new OLSRegressionParameters(new JSONObject()), "ols").toJSON().toString()).getJSONObject(0);
        // optInt falls back to 1 when the result carries no degree.
        assertTrue(plain.optInt("degree", 1) <= 2, "a polynomial without a degree is fitted at degree 2: " + plain.opt("degree"));
    }

    @Test
    void testStatisticsOfANoisyLine() throws MLException {
        // Fixed noise keeps every statistic below deterministic.
        double[] noise = {0.3, -0.5, 0.2, 0.4, -0.1, -0.6, 0.5, 0.1, -0.3, 0.2};
        double[] y = new double[10];
        double[][] x = new double[10][1];
        for (int i = 0; i < 10; i++) {
            x[i][0] = i + 1;
            y[i] = 1 + 2 * (i + 1) + noise[i];
        }
        QueryResult fit = new FitRegressionModel().fit(y, x, new OLSRegressionParameters().setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR));
        double rSquared = fit.getRSquared();
        // F = R²/(1 − R²) · error df / corrected df. Here there are 10 rows and one predictor, so
        // error df = 8.
        assertEquals(rSquared / (1 - rSquared) * fit.getDegreesOfFreedomForError() / fit.getCorrectedDegreesOfFreedom(), fit.getFStatistic(), 1e-6);
        double slopeError = fit.getCoefficientStdErrors()[1];
        // With 8 error degrees the t quantile is about 2.31, so the slope's 95% entry must exceed
        // the normal 1.96 standard errors.
        assertTrue(fit.getCIAroundCoefficients().get(95.0)[1] > 1.96 * slopeError);
        // 8 = 10 rows minus 2 coefficients.
        TDistribution errorDegrees = new TDistribution(8);
        // The p-value is two-sided: 2 · P(T ≤ −|t|).
        assertEquals(2 * errorDegrees.cumulativeProbability(-Math.abs(fit.getTValues()[1])), fit.getPValues()[1], 1e-12);

        // Every y is above 2, so every negated value is below zero and has no logarithm. The
        // exponential fit is impossible, and setAllowAlternativeModel lets another model take its
        // place.
        double[] negative = java.util.Arrays.stream(y).map(value -> -value).toArray();
        QueryResult simple = new FitRegressionModel().fit(negative, x, new OLSRegressionParameters()
                .setRegressionModel(OLSRegressionParameters.RegressionModel.EXPONENTIAL).setAllowAlternativeModel(true));
        assertTrue(simple.isAlternativeModel());
        double sse = java.util.stream.IntStream.range(0, 10).mapToDouble(each -> Math.pow(simple.getPredictions()[each] - negative[each], 2)).sum();
        // Residual standard error is √(SSE / 8). Adjusted R² is 1 − (n − 1)(1 − R²)/(n − p − 1) =
        // 1 − 9(1 − R²)/8.
        assertEquals(Math.sqrt(sse / 8), simple.getResidualStdError(), 1e-9);
        assertEquals(1 - 9 * (1 - simple.getRSquared()) / 8, simple.getAdjustedRSquared(), 1e-9);
        assertEquals(2 * errorDegrees.cumulativeProbability(-Math.abs(simple.getTValues()[1])), simple.getPValues()[1], 1e-12);
    }

    @Test
    void aLogModelReadsTheRowsItKeeps() throws MLException {
        double[] y = new double[10];
        double[][] x = new double[10][1];
        for (int i = 0; i < 10; i++) {
            x[i][0] = i + 1;
            y[i] = Math.exp(0.5 + 0.1 * (i + 1));
        }
        y[2] = 0; // no logarithm: the row is left out
        QueryResult fit = new FitRegressionModel().fit(y, x, new OLSRegressionParameters().setRegressionModel(OLSRegressionParameters.RegressionModel.EXPONENTIAL));
        // The sum of x = 1..10 is 55. Dropping x = 3 leaves 52 over the 9 kept rows.
        double mean = 52 / 9.0;
        assertEquals(mean, fit.getXMeans()[0], 1e-9);
        // This squared spread is summed over the same nine kept rows.
        double spread = java.util.stream.IntStream.rangeClosed(1, 10).filter(each -> each != 3).mapToDouble(each -> (each - mean) * (each - mean)).sum();
        assertEquals(spread, fit.getXSSAboutMean()[0], 1e-9);
    }
}
