/*
 * Covers placing forecast slots around closed days and hours in TimeSeriesUtils, a few utility
 * results, TrendHandler, ChangePointsDetection, RefineTimeSeries and EntropyUtils. Each runs on a
 * small handcrafted or seeded series.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.changepointsdetection.ChangePointsDetection;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.wrapper.exception.MLException;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TimeSeriesCoreTest {

    @Test
    void forecastSlotsSkipClosedTimesAndUtilitiesKeepTheirForm() throws MLException {
        long hour = 3_600_000L;
        long friday = 1_704_412_800_000L; // 2024-01-05 00:00 UTC
        double[] estimate = {0, 0, 1, 2, 3};
        // Three slots with a daily step and Saturday and Sunday closed. Exactly three entries are
        // expected, with the value 1 at the start plus three days.
        JSONObject weekdays = TimeSeriesUtils.businessHourHolidayOperations("SATURDAY,SUNDAY", ZoneId.of("UTC"), (String) null, 3, friday, 24 * hour, estimate);
        assertEquals(3, weekdays.length(), weekdays.toString());
        assertEquals(1, weekdays.getDouble(String.valueOf(friday + 3 * 24 * hour)), "Monday takes the first estimate");
        // With no closed days, the hourly slot right after the start must be present, both with a
        // UTC zone and with a null zone.
        assertTrue(TimeSeriesUtils.businessHourHolidayOperations((String) null, ZoneId.of("UTC"), (String) null, 3, friday, hour, estimate).has(String.valueOf(friday + hour)));
        assertTrue(TimeSeriesUtils.businessHourHolidayOperations((String) null, null, (String) null, 3, friday, hour, estimate).has(String.valueOf(friday + hour)));

        // ln is expected to return -ln 2 for -2.
        assertEquals(-Math.log(2), TimeSeriesUtils.ln(-2), 1e-12);

        double[] varying = {1, 3, 2, 5, 4, 6, 5, 7};
        // Against a constant prediction of 4 over eight varying points, AICc is expected to be
        // infinite.
        assertTrue(Double.isInfinite(new PerformanceIndicators(varying, new double[] {4, 4, 4, 4, 4, 4, 4, 4}, false, 1).getAICc()));

        // Round-trips ETS parameters through toJSON; the chosen models must come back in the same
        // order.
        ETSParameters reloaded = new ETSParameters(new ETSParameters().setModels(new ETSModel[] {ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES}).toJSON());
        assertArrayEquals(new ETSModel[] {ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES}, reloaded.getModels());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void forecastSlotsStopWhenNoSlotEverOpens() {
        long monday = 1_709_510_400_000L; // 2024-03-04 00:00 UTC
        double[] estimate = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        String everyDay = "MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY,SUNDAY";
        assertTrue(TimeSeriesUtils.businessHourHolidayOperations(everyDay, ZoneId.of("UTC"), (String) null, 3, monday, 3_600_000L, estimate).isEmpty());
        assertTrue(TimeSeriesUtils.businessHourHolidayOperations((String) null, ZoneId.of("UTC"), "0900-1700", 3, monday, 86_400_000L, estimate).isEmpty());
    }

    @Test
    void detectsAnUpwardTrendAndDetrendsReversibly() throws MLException {
        double[] series = new double[60];
        for (int t = 0; t < series.length; t++) {
            // A slope of 2 per step plus a repeating 0, 1, 2 wobble.
            series[t] = 5 + 2 * t + (t % 3);
        }
        TrendHandler handler = new TrendHandler(series);
        assertTrue(handler.isTrendDetected());
        assertTrue(handler.getTrendDirection() > 0);
        // Detrending and then retrending must give back the series within 1e-9.
        assertArrayEquals(series, handler.retrend(handler.detrend(series)), 1e-9);
    }

    @Test
    void smoothsAwayALevelShift() throws MLException {
        Random random = new Random(2);
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        for (int t = 0; t < 120; t++) {
            timestamps.add(1_000L * t);
            // Level 10 up to index 80, then 40, plus unit noise. A change point must be reported
            // within 2 of index 80.
            series.add((t < 80 ? 10.0 : 40.0) + random.nextGaussian());
        }
        int[] changePoints = new ChangePointsDetection(series.stream().mapToDouble(Double::doubleValue).toArray()).getChangePoints();
        assertTrue(java.util.Arrays.stream(changePoints).anyMatch(point -> Math.abs(point - 80) <= 2), java.util.Arrays.toString(changePoints));

        double[] spiked = new double[120];
        for (int t = 0; t < 120; t++) {
            // Continues the same random stream and adds a spike of 30 at index 40. For each
            // algorithm at high sensitivity with a minimum segment of 6, consecutive change points
            // must be at least 6 apart.
            spiked[t] = (t < 80 ? 10.0 : 40.0) + (t == 40 ? 30 : 0) + random.nextGaussian();
        }
        for (ChangePointsDetection.Algorithm algorithm : ChangePointsDetection.Algorithm.values()) {
            int[] points = new ChangePointsDetection(spiked, 6, algorithm, ChangePointsDetection.Sensitivity.HIGH).getChangePoints();
            for (int each = 1; each < points.length; each++) {
                assertTrue(points[each] - points[each - 1] >= 6, algorithm + " keeps segments of six: " + java.util.Arrays.toString(points));
            }
        }

        // Changes the lists in place. Their sizes must stay equal, and every value must end above
        // 30, so the early level of 10 is lifted to the later one near 40.
        new ChangePointsDetection().levelShiftSmoothenedSeries(timestamps, series);
        assertEquals(timestamps.size(), series.size());
        assertTrue(series.stream().allMatch(value -> value > 30), "the earlier level is shifted to the last one");
    }

    @Test
    void regularisesIrregularRows() throws MLException {
        // One-minute steps with the 180000 row missing. The refined series must have 8 points,
        // with the gap at index 3 filled near 4 and the last timestamp kept.
        ArrayList<String> rows = new ArrayList<>(List.of("0,1", "60000,2", "120000,3", "240000,5", "300000,6", "360000,7", "420000,8"));
        RefineTimeSeries refined = new RefineTimeSeries(rows);
        assertEquals(8, refined.getSeries().length);
        assertEquals(4, refined.getSeries()[3], 0.5);
        assertEquals(420000L, refined.getLastTimestamp());
    }

    @Test
    void measuresEntropy() throws MLException {
        Random random = new Random(4);
        double[] noise = new double[200], wave = new double[200];
        for (int t = 0; t < 200; t++) {
            noise[t] = random.nextGaussian();
            wave[t] = Math.sin(2 * Math.PI * t / 20);
        }
        assertTrue(Double.isFinite(EntropyUtils.entropy(noise)));
        // A period-20 sine against noise. The wave's approximate entropy must be finite and lower
        // than the noise's, and so must its Fourier entropy.
        double regular = EntropyUtils.approximateEntropy(wave, 2, 3, 0.2);
        double irregular = EntropyUtils.approximateEntropy(noise, 2, 3, 0.2);
        assertTrue(Double.isFinite(regular) && regular < irregular, regular + " < " + irregular);
        assertTrue(Double.isFinite(EntropyUtils.sampleEntropy(noise, 2, 3, 0.2)));
        assertTrue(EntropyUtils.fourierEntropy(wave) < EntropyUtils.fourierEntropy(noise));
        // Every row is a multiple of (1, 2, 3), so the matrix has rank one, and its effort to
        // compress is expected to be 0.25.
        double[][] rankOne = {{1, 2, 3}, {2, 4, 6}, {3, 6, 9}, {4, 8, 12}};
        assertEquals(0.25, EntropyUtils.effortToCompress(MatrixUtils.createRealMatrix(rankOne)), 1e-9);
    }
}
