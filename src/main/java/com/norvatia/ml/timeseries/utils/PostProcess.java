/*
 * Static helpers for reported values: checkPostProcessConfigurations rejects a metric flagged as
 * both count and percentage, and postProcessCore applies the flags in a fixed order.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

/** Shapes a reported value as its metric asks: never negative, a count, a percentage, whole or to two decimals. */
public class PostProcess {

    public static void checkPostProcessConfigurations(boolean isCount, boolean isPercentage) throws MLException {
        if (isCount && isPercentage) {
            throw new MLException(StatusCode.BAD_REQUEST, "4126, Metric can either be a count or a percentage, but not both !", null);
        }
    }

    public static double postProcessCore(double value, boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives) {
        // Steps run in order: clamp negatives, then round counts, then bound percentages, then
        // round the result.
        if (suppressNegatives && value < 0) {
            value = 0;
        }
        if (isCount) {
            value = value < 0 ? 0 : Math.round(value);
        }
        if (isPercentage) {
            // Example: -150 becomes -100 here, or 0 if suppressNegatives already clamped it.
            value = value > 100 ? 100 : value < -100 ? -100 : value;
        }
        // Math.round gives a long that widens back to double, so 2.5 reports as 3.0.
        return reportAsInteger ? Math.round(value) : MathUtils.twoDecimalFormat(value);
    }
}
