/*
 * Static helpers for presence checks and for converting between JSONArray, String lists and
 * arrays, and double values.
 */
package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;

public class Utils {

    public static boolean hasValue(String value) {
        // isBlank makes a string of only whitespace, such as "  ", count as no value.
        return value != null && !value.isBlank();
    }

    public static boolean hasValue(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    public static List<String> getListData(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // String.valueOf turns every element into text, e.g. the number 1.5 into "1.5" and
            // JSONObject.NULL into "null".
            list.add(String.valueOf(array.get(i)));
        }
        return list;
    }

    public static JSONArray getJSONArray(List<String> list) {
        return new JSONArray(list);
    }

    public static List<Double> asDoubleList(List<String> list) {
        // A value that is not a number throws NumberFormatException; the result is a mutable
        // ArrayList.
        return list.stream().map(value -> Double.parseDouble(value.trim())).collect(Collectors.toCollection(ArrayList::new));
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** Parses "[1.0, 2.0]" (as Arrays.toString writes it) or "1,2". */
    public static double[] asDoubleArray(String values) {
        // Removes one leading "[" and one trailing "]", e.g. "[1.0, 2.0]" becomes "1.0, 2.0"; "[]"
        // becomes empty and yields an empty array.
        String trimmed = values.trim().replaceAll("^\\[|\\]$", "");
        if (trimmed.isBlank()) {
            return new double[0];
        }
        // An empty part, as in "1,,2", fails in parseDouble with NumberFormatException.
        String[] parts = trimmed.split(",");
        double[] array = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            array[i] = Double.parseDouble(parts[i].trim());
        }
        return array;
    }
}
