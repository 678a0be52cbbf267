/*
 * Checks BasicStatistics on tiny values, on values added one at a time, on a constant negative
 * array and on the contextual significance of a spread-out array.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import org.junit.jupiter.api.Test;

class BasicStatisticsTest {

    @Test
    void statisticsOfSmallNegativeAndStreamedValues() throws MLException {
        assertEquals(0.0002, new BasicStatistics(new double[] {0.0001, 0.0003}).getMean(), 1e-12);

        BasicStatistics streamed = new BasicStatistics();
        streamed.updateStatistics(5);
        streamed.updateStatistics(7);
        assertEquals(6, streamed.getMean(), 1e-12);
        // For 5 and 7 the mean is 6 and the squared deviations sum to 2; dividing by n - 1 = 1
        // gives the expected variance of 2.
        assertEquals(2, streamed.getVariance(), 1e-12);

        BasicStatistics flatBelowZero = new BasicStatistics(new double[] {-10, -10, -10});
        // With zero spread, the thresholds must still lie strictly on either side of -10.
        assertTrue(flatBelowZero.getUpperThreshold(1) > -10 && flatBelowZero.getLowerThreshold(1) < -10);

        assertTrue(BasicStatistics.getContextualSignificance(new double[] {1, 3, 10}) > 0);
    }
}
