/*
 * Runs MultivariateForecastHandler on two lag-related series from `related`. Each run is re-parsed
 * from toJSON().toString() and read at index n-1 under key "n", with point forecasts under
 * "forecasts". Cases cover no relation map, relation maps, and past and future exogenous rows for
 * forecastVarX. Two VARPerformanceIndicators calculations are also checked directly.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MultivariateForecastTest {

    /** Two related series: y follows x with a lag of one step. */
    static ArrayList<String> related(int count) {
        // The fixed seed 8 makes every call return the same rows for a given count.
        Random random = new Random(8);
        ArrayList<String> rows = new ArrayList<>();
        double x = 0, y = 0;
        for (int t = 0; t < count; t++) {
            // nextX is drawn before y is updated, so y uses the previous x and lags x by one step.
            // Both processes are centred on 0, so the first column hovers near 50 and the second
            // near 20.
            double nextX = 0.6 * x + random.nextGaussian();
            y = 0.5 * y + 0.8 * x + 0.3 * random.nextGaussian();
            x = nextX;
            // Timestamps are 1000 ms apart, starting at zero.
            rows.add((1_000L * t) + "," + (50 + x) + "," + (20 + y));
        }
        return rows;
    }

    @Test
    void forecastsRelatedSeriesTogether() throws MLException {
        JSONArray result = new JSONArray(new MultivariateForecastHandler().forecast(related(120), new ForecastParameters(new JSONObject().put("forecast", 5))).toJSON().toString());
        assertEquals(2, result.length());
        JSONObject first = result.getJSONObject(0).getJSONObject("1");
        assertEquals(5, first.getJSONArray("forecasts").length());
        // The fifth forecast of the first column must be within 5 of its long-run level of 50.
        assertEquals(50, first.getJSONArray("forecasts").getDouble(4), 5);
    }

    @Test
    void relationsReadEachVariablesOwnSeriesAndVarMeasuresKeepTheirForm() throws MLException {
        ArrayList<String> data = related(120);
        // One entry per column index, each listing both indexes in a different order. The first
        // column's forecast is still expected to settle near 50.
        HashMap<Integer, int[]> relations = new HashMap<>(Map.of(0, new int[] {1, 0}, 1, new int[] {0, 1}));
        JSONArray result = new JSONArray(new MultivariateForecastHandler().forecast(data, new ForecastParameters(new JSONObject().put("forecast", 5))
                .setmultivariateVariableRelationHashMap(relations)).toJSON().toString());
        assertEquals(50, result.getJSONObject(0).getJSONObject("1").getJSONArray("forecasts").getDouble(4), 5, result.toString());

        ArrayList<String> flat = new ArrayList<>();
        // Puts a constant column of 7 first, so x moves to column 2 and y to column 3. The
        // relations cover only indexes 1 and 2, and column 3 (index 2, key "3") must forecast near
        // its level of 20.
        data.forEach(row -> flat.add(row.split(",")[0] + ",7," + row.split(",")[1] + "," + row.split(",")[2]));
        HashMap<Integer, int[]> withFlat = new HashMap<>(Map.of(1, new int[] {1, 2}, 2, new int[] {1, 2}));
        JSONArray withFlatResult = new JSONArray(new MultivariateForecastHandler().forecast(flat, new ForecastParameters(new JSONObject().put("forecast", 5))
                .setmultivariateVariableRelationHashMap(withFlat)).toJSON().toString());
        assertEquals(20, withFlatResult.getJSONObject(2).getJSONObject("3").getJSONArray("forecasts").getDouble(4), 5, withFlatResult.toString());

        // Three exogenous values per past row, with no timestamp. Future rows are null, so
        // forecastVarX works from the past exogenous rows alone over a two-step horizon.
        ArrayList<String> threePast = new ArrayList<>();
        for (int t = 0; t < 120; t++) {
            threePast.add(Math.sin(t / 5.0) + "," + Math.cos(t / 7.0) + "," + (t % 3));
        }
        JSONArray varx = new JSONArray(new MultivariateForecastHandler().forecastVarX(data, threePast, null,
                new ForecastParameters(new JSONObject().put("forecast", 2))).toJSON().toString());
        assertEquals(2, varx.getJSONObject(0).getJSONObject("1").getJSONArray("forecasts").length());

        // The two residual rows are orthogonal and each has a squared sum of 4. The test pins the
        // AIC for these arguments.
        VARPerformanceIndicators measures = new VARPerformanceIndicators(2, 4, new double[][] {{1, -1, 1, -1}, {1, 1, -1, -1}}, 0, 2, null, 1);
        assertEquals(Math.log(4) + 10, measures.getAIC(), 1e-4);
        // Coefficients for two variables over three lags are laid side by side in six columns, and
        // only the second lag block is the identity. With the first-lag block zero, the step-2
        // response equals that block, so entry (0,0) is 1.
        double[][] secondLagOnly = {{0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0}};
        RealMatrix[] responses = VARPerformanceIndicators.calculateMACoefficients(null, secondLagOnly, 3);
        assertEquals(1, responses[2].getEntry(0, 0), 1e-12);
    }

    @Test
    void forecastsWithPastAndFutureExogenousRows() throws MLException {
        ArrayList<String> data = related(120);
        ArrayList<String> past = new ArrayList<>();
        for (int t = 0; t < 120; t++) {
            past.add(String.valueOf(Math.sin(t / 5.0)));
        }
        ArrayList<String> future = new ArrayList<>();
        for (int t = 120; t < 125; t++) {
            future.add(String.valueOf(Math.sin(t / 5.0)));
        }
        JSONArray result = new JSONArray(new MultivariateForecastHandler().forecastVarX(data, past, future,
                new ForecastParameters(new JSONObject().put("forecast", 5))).toJSON().toString());
        assertEquals(5, result.getJSONObject(0).getJSONObject("1").getJSONArray("forecasts").length());
    }

    @Test
    void varxForecastMovesWithTheFutureExogenousRows() throws MLException {
        Random random = new Random(4);
        ArrayList<String> data = related(120);
        ArrayList<String> past = new ArrayList<>();
        for (int t = 0; t < 120; t++) {
            // Each past exogenous value e is unit noise. Each row becomes timestamp, 20 + 3e plus
            // small noise, then the old x; the original y is dropped.
            double e = random.nextGaussian();
            past.add(String.valueOf(e));
            String[] row = data.get(t).split(",");
            data.set(t, row[0] + "," + (20 + 3 * e + 0.1 * random.nextGaussian()) + "," + row[1]);
        }
        double[] next = new double[3];
        // Three runs: future e of 10, future e of 0, and no future rows. Each keeps the first
        // forecast of column 1.
        for (int level = 0; level < 3; level++) {
            String e = level == 0 ? "10" : "0";
            ArrayList<String> future = new ArrayList<>(List.of(e, e, e, e, e));
            JSONArray result = new JSONArray(new MultivariateForecastHandler().forecastVarX(data, past, level < 2 ? future : null,
                    new ForecastParameters(new JSONObject().put("forecast", 5))).toJSON().toString());
            next[level] = result.getJSONObject(0).getJSONObject("1").getJSONArray("forecasts").getDouble(0);
        }
        // A coefficient of 3 means e = 10 against e = 0 should shift the forecast by about 30, so
        // a gap above 15 allows for fitting error. Without future rows the forecast must stay
        // within 2 of the e = 0 run.
        assertTrue(next[0] - next[1] > 15, "y = 20 + 3e rises with e = 10 against e = 0: " + Arrays.toString(next));
        assertEquals(next[1], next[2], 2, "without future rows e is forecast near its mean of 0");
    }
}
