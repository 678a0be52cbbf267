package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

public class StatisticsUtils {

    /** The density of the normal distribution fitted to the values (their mean and standard deviation) at each value; 1s when they do not vary. */
    public static double[] normalDistribution(double[] values) throws MLException {
        if (values == null || values.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Values are required for a normal distribution !", null);
        }
        BasicStatistics statistics = new BasicStatistics(values);
        if (statistics.getStandardDeviation() == 0d) {
            double[] ones = new double[values.length];
            Arrays.fill(ones, 1d);
            return ones;
        }
        NormalDistribution distribution = new NormalDistribution(statistics.getMean(), statistics.getStandardDeviation());
        return Arrays.stream(values).map(distribution::density).toArray();
    }
}
