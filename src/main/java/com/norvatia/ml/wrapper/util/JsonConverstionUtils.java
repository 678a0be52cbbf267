/*
 * Builds org.json arrays from a list or a 2-D double array, passing each element through
 * jsonValue.
 */
package com.norvatia.ml.wrapper.util;

import java.util.List;

import org.json.JSONArray;

/** JSON of numbers, where NaN and infinities (which JSON has no number for) become their names. */
public class JsonConverstionUtils {

    public static JSONArray listToJson(List<?> list) {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(jsonValue(value));
        }
        return array;
    }

    public static JSONArray twoDAarraytoJson(double[][] matrix) {
        JSONArray array = new JSONArray();
        for (double[] row : matrix) {
            JSONArray jsonRow = new JSONArray();
            for (double value : row) {
                jsonRow.put(jsonValue(value));
            }
            array.put(jsonRow);
        }
        return array;
    }

    private static Object jsonValue(Object value) {
        // Any Number is checked through doubleValue, so integers always pass as they are; a Float
        // or Double infinity becomes "Infinity". Non-numbers, including null, are returned
        // unchanged.
        if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) {
            return String.valueOf(value);
        }
        return value;
    }
}
