package com.norvatia.ml.wrapper.util;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.math3.util.Precision;

public class MathUtils {

    /** The arithmetic mean; NaN when there is no value. */
    public static double mean(double[] values) {
        return Arrays.stream(values).average().orElse(Double.NaN);
    }

    /** Rounds half-up to the given places; NaN and infinities pass through. */
    public static double formatDouble(double value, int decimalPlaces) {
        return Double.isFinite(value) ? Precision.round(value, decimalPlaces) : value;
    }

    public static double twoDecimalFormat(double value) {
        return formatDouble(value, 2);
    }

    public static double threeDecimalFormat(double value) {
        return formatDouble(value, 3);
    }

    public static double fourDecimalFormat(double value) {
        return formatDouble(value, 4);
    }

    public static double[] fourDecimalFormat(double[] values) {
        return Arrays.stream(values).map(MathUtils::fourDecimalFormat).toArray();
    }

    /** Every divisor of the number, 1 and itself included, in ascending order. */
    public static SortedSet<Integer> factors(int number) {
        SortedSet<Integer> factors = new TreeSet<>();
        for (int i = 1; (long) i * i <= number; i++) {
            if (number % i == 0) {
                factors.add(i);
                factors.add(number / i);
            }
        }
        return factors;
    }

    /** Each value as its distance from the mean in standard deviations. */
    public static double[] normalDistribution(double[] values, double mean, double standardDeviation) {
        return Arrays.stream(values).map(value -> (value - mean) / standardDeviation).toArray();
    }
}
