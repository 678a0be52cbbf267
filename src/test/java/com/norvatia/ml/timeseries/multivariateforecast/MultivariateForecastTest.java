package com.norvatia.ml.timeseries.multivariateforecast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MultivariateForecastTest {

    /** Two related series: y follows x with a lag of one step. */
    static ArrayList<String> related(int count) {
        Random random = new Random(8);
        ArrayList<String> rows = new ArrayList<>();
        double x = 0, y = 0;
        for (int t = 0; t < count; t++) {
            double nextX = 0.6 * x + random.nextGaussian();
            y = 0.5 * y + 0.8 * x + 0.3 * random.nextGaussian();
            x = nextX;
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
        assertEquals(50, first.getJSONArray("forecasts").getDouble(4), 5);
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
}
