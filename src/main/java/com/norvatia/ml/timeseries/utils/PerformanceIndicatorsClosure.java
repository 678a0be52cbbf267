package com.norvatia.ml.timeseries.utils;

import java.util.LinkedHashMap;

/** Confidence in percent to the number of standard deviations that its interval spans. */
public class PerformanceIndicatorsClosure extends LinkedHashMap<Double, Double> {

    public PerformanceIndicatorsClosure() {
        put(70.0, 1.04);
        put(75.0, 1.15);
        put(80.0, 1.28);
        put(85.0, 1.44);
        put(90.0, 1.64);
        put(95.0, 1.96);
        put(99.0, 2.58);
    }
}
