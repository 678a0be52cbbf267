package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.timeseries.utils.PerformanceIndicatorsClosure;

import java.util.Collections;
import java.util.Map;

/** The confidence levels, in percent, at which coefficient intervals are given. */
public class IntervalMargins {

	public static final Map<Double, Double> INTERVAL_MULTIPLIERS = Collections.unmodifiableMap(new PerformanceIndicatorsClosure());
}
