/*
 * Runs ForecastHandler end to end on synthetic series and checks each forecast model family, input
 * validation, multi-column output and anomaly profiles. The series come from the shared rows
 * helper and the daily helper. Results are read through toJSON. Column n sits at array index n-1
 * under the key "n", and any profile array sits in the last element. STLDecompositionTest also
 * imports rows, so changing its seed, start time or shape changes the expectations there too.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ForecastTest {

    /**
     * One hour in milliseconds; every generated timestamp is the fixed start plus a multiple of
     * this.
     */
    public static final long HOUR = 3_600_000L;

    /** Hourly rows "timestamp,v1[,v2]" of a rising daily season; the second column is twice the first plus 10. */
    public static ArrayList<String> rows(int from, int count, boolean twoColumns) {
        // Seeding with `from` makes each call reproducible, so two calls with the same `from` and
        // count give identical rows, noise included.
        Random random = new Random(from);
        ArrayList<String> rows = new ArrayList<>();
        for (int t = from; t < from + count; t++) {
            // Trend of 0.5 per step, a daily sine of amplitude 20 over a 24-step period, and unit
            // Gaussian noise. At t = 168 the sine is zero because 168 is a multiple of 24, so the
            // noiseless value there is 100 + 84 = 184.
            double value = 100 + 0.5 * t + 20 * Math.sin(2 * Math.PI * t / 24) + random.nextGaussian();
            // Timestamps are t hours after a fixed epoch-millisecond start, so t = 168 lands
            // exactly one week later. The product is long because HOUR is long.
            rows.add((1_700_000_000_000L + t * HOUR) + "," + value + (twoColumns ? "," + (2 * value + 10) : ""));
        }
        return rows;
    }

    /**
     * Unwraps one column's result. `column` is 1-based and is read at index column - 1 under its
     * own string key, so column 2 is result[1]["2"].
     */
    public static JSONObject column(JSONArray result, int column) {
        return result.getJSONObject(column - 1).getJSONObject(String.valueOf(column));
    }

    @Test
    void forecastsASeriesWithEachModelFamily() throws MLException {
        // Each family gets one week of hourly data and a 24-step horizon. The model name is the
        // assertion message, so a failure names the family.
        for (String model : List.of("ARIMA_MODELS", "ETS_MODELS", "STL_MODELS", "REGRESSION_MODELS", "FREQUENCY_DOMAIN_MODEL", "ENSEMBLE_MODEL", "BLEND_1")) {
            ForecastParameters parameters = new ForecastParameters(new JSONObject().put("forecast", 24)
                    .put("forecastModels", new JSONArray().put(model)));
            JSONArray result = new ForecastHandler().forecast(new TimeSeriesData(rows(0, 168, false)), parameters).toJSON();
            JSONObject forecast = column(result, 1);
            assertEquals(24, forecast.getJSONObject("forecast").length(), model);
            assertTrue(forecast.has("estimates") && forecast.has("rmse") && forecast.has("bestFitForecastModel"), model);
            // The first forecast slot is the hour right after the last training row (t = 168). It
            // must lie within 25 of 184, the noiseless value there.
            double next = forecast.getJSONObject("forecast").getDouble(String.valueOf(1_700_000_000_000L + 168 * HOUR));
            assertEquals(100 + 0.5 * 168, next, 25, model + " " + forecast.get("bestFitForecastModel"));
        }
    }

    @Test
    void refusesTooFewPointsAndTooLongForecasts() throws MLException {
        // Six rows with a horizon of two are expected to be refused as a bad request.
        MLException few = assertThrows(MLException.class, () -> new ForecastHandler().forecast(rows(0, 6, false),
                new ForecastParameters(new JSONObject().put("forecast", 2))));
        assertEquals(StatusCode.BAD_REQUEST, few.getStatusCode());
        // Uses the list-based overload instead. 48 rows are split into parallel timestamp and
        // value lists, and a horizon of 30 on them is expected to be refused.
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        for (String row : rows(0, 48, false)) {
            timestamps.add(Long.parseLong(row.split(",")[0]));
            series.add(Double.parseDouble(row.split(",")[1]));
        }
        MLException tooLong = assertThrows(MLException.class, () -> new ForecastHandler().forecast(timestamps, series,
                new ForecastParameters(new JSONObject().put("forecast", 30))));
        assertEquals(StatusCode.BAD_REQUEST, tooLong.getStatusCode());
    }

    @Test
    void forecastsSeveralColumnsAndProfilesTheQueryPoints() throws MLException {
        ArrayList<String> data = rows(0, 192, true);
        // Adds 150 to the first column at row 180, which lies among the last 24 of the 192 rows.
        // The test expects this timestamp to be the only profiled point, listed under
        // upperAnomalies for column 1.
        String[] spiked = data.get(180).split(",");
        data.set(180, spiked[0] + "," + (Double.parseDouble(spiked[1]) + 150) + "," + spiked[2]);
        JSONArray result = new ForecastHandler().forecast(data, new ForecastParameters(new JSONObject()
                .put("forecast", 24).put("anomalyProfile", true))).toJSON();
        assertEquals(24, column(result, 1).getJSONObject("forecast").length());
        assertEquals(24, column(result, 2).getJSONObject("forecast").length());
        // The profile is read from the last array element, after the per-column objects.
        JSONObject profile = result.getJSONObject(result.length() - 1).getJSONArray("anomalyProfile").getJSONObject(0);
        assertEquals(List.of(spiked[0]), new ArrayList<>(profile.keySet()), "only the spiked point is profiled");
        assertTrue(profile.getJSONObject(spiked[0]).getJSONObject("upperAnomalies").has("1"));

        // a value missing in training and in the query, and a third column too sparse to forecast but given in the query
        ArrayList<String> gaps = new ArrayList<>();
        for (int row = 0; row < data.size(); row++) {
            String[] values = data.get(row).split(",");
            // Row 50 and row 185 lose their second-column value. A third column holds 7 only in
            // rows 0-2 and from row 168 on, so it is sparse in training but present in the late
            // rows.
            gaps.add(values[0] + "," + values[1] + "," + (row == 50 || row == 185 ? "" : values[2]) + "," + (row < 3 || row >= 168 ? "7" : ""));
        }
        JSONArray gapped = new ForecastHandler().forecast(gaps, new ForecastParameters(new JSONObject()
                .put("forecast", 24).put("anomalyProfile", true))).toJSON();
        // The third column's result (index 2, key "3") is expected to be a message string rather
        // than a forecast object. The spike in column 1 should still be the only profiled point.
        assertTrue(gapped.getJSONObject(2).get("3") instanceof String, gapped.getJSONObject(2).toString());
        JSONObject gappedProfile = gapped.getJSONObject(gapped.length() - 1).getJSONArray("anomalyProfile").getJSONObject(0);
        assertEquals(List.of(spiked[0]), new ArrayList<>(gappedProfile.keySet()), "the column with no forecast is not profiled: " + gappedProfile);
        assertTrue(gappedProfile.getJSONObject(spiked[0]).getJSONObject("upperAnomalies").has("1"), gappedProfile.toString());

        // the training points profiled when the first column is too sparse to forecast
        ArrayList<String> sparseFirst = new ArrayList<>();
        // Keeps only the first 168 rows. Column 1 has values only in rows 0-2, so its result is
        // expected to be a string. Column 2 gets +300 at row 100.
        for (int row = 0; row < 168; row++) {
            String[] values = data.get(row).split(",");
            sparseFirst.add(values[0] + "," + (row < 3 ? "7" : "") + "," + (row == 100 ? Double.parseDouble(values[2]) + 300 : values[2]));
        }
        JSONArray onTrain = new ForecastHandler().forecast(sparseFirst, new ForecastParameters(new JSONObject()
                .put("forecast", 24).put("anomalyProfileOnTrain", true).put("smoothenAnomalies", false))).toJSON();
        assertTrue(onTrain.getJSONObject(0).get("1") instanceof String, onTrain.getJSONObject(0).toString());
        JSONArray trainProfile = onTrain.getJSONObject(onTrain.length() - 1).getJSONArray("anomalyProfileOnTrain");
        String spikedStamp = sparseFirst.get(100).split(",")[0];
        assertTrue(trainProfile.toList().stream().anyMatch(point -> ((java.util.Map<?, ?>) point).containsKey(spikedStamp)), trainProfile.toString());
    }

    /** The forecast of the next 14 days after the given daily values, by the given model family. */
    static JSONArray daily(double[] values, String model) throws MLException {
        // Rows are 24 hours apart from the same start as rows, so 84 values span twelve weeks and
        // the first of the 14 forecast slots is index 84.
        ArrayList<String> rows = new ArrayList<>();
        for (int t = 0; t < values.length; t++) {
            rows.add((1_700_000_000_000L + t * 24 * HOUR) + "," + values[t]);
        }
        return new ForecastHandler().forecast(new TimeSeriesData(rows), new ForecastParameters(new JSONObject()
                .put("forecast", 14).put("forecastModels", new JSONArray().put(model)))).toJSON();
    }

    @Test
    void forecastsAConstantSeriesAndCarriesARiseOnByRegression() throws MLException {
        // 84 days held at 50. Every listed family must forecast 50 within 1e-9 in each slot.
        // FREQUENCY_DOMAIN_MODEL and BLEND_1 are left out of this check.
        double[] constant = new double[84];
        Arrays.fill(constant, 50);
        for (String model : List.of("ARIMA_MODELS", "ETS_MODELS", "STL_MODELS", "REGRESSION_MODELS", "ENSEMBLE_MODEL")) {
            JSONObject forecast = column(daily(constant, model), 1).getJSONObject("forecast");
            forecast.keySet().forEach(time -> assertEquals(50, forecast.getDouble(time), 1e-9, model));
        }
        Random random = new Random(7);
        double[] weekly = new double[84];
        // A weekly sine (period 7) over a rise of 0.5 a day, with a fixed seed. The regression
        // forecast at index 97 must exceed the one at index 84.
        for (int t = 0; t < 84; t++) {
            weekly[t] = 100 + 0.5 * t + 10 * Math.sin(2 * Math.PI * t / 7) + random.nextGaussian();
        }
        JSONObject forecast = column(daily(weekly, "REGRESSION_MODELS"), 1).getJSONObject("forecast");
        double first = forecast.getDouble(String.valueOf(1_700_000_000_000L + 84 * 24 * HOUR));
        double last = forecast.getDouble(String.valueOf(1_700_000_000_000L + 97 * 24 * HOUR));
        assertTrue(last > first, "the series rises 0.5 a day: " + first + " to " + last);
    }

    @Test
    void ensembleTriesETSOnNonSeasonalSeriesThatSTLRefuses() throws MLException {
        Random random = new Random(7);
        double[] walk = new double[84];
        double[] trended = new double[84];
        double level = 50;
        double noise = 0;
        // walk is a random walk that gains unit noise each step. trended is a 0.3-a-day line plus
        // AR(1) noise with coefficient 0.7. Both draw from one seeded stream, so reordering the
        // draws changes both series.
        for (int t = 0; t < 84; t++) {
            level += random.nextGaussian();
            noise = 0.7 * noise + random.nextGaussian();
            walk[t] = level;
            trended[t] = 20 + 0.3 * t + noise;
        }
        // For both series the ensemble is expected to choose ETS_MODELS. STL alone is expected to
        // return, under key "1", a string with the checked prefix instead of a forecast.
        for (double[] series : List.of(walk, trended)) {
            assertEquals("ETS_MODELS", column(daily(series, "ENSEMBLE_MODEL"), 1).get("bestFitForecastModel").toString());
            String refused = daily(series, "STL_MODELS").getJSONObject(0).getString("1");
            assertTrue(refused.startsWith("4060"), refused);
        }
    }
}
