/*
 * Checks the box-plot and adjusted box-plot outlier finders on a sample with two far points, on
 * tied values and on too short an input, and checks that midMean does not reorder or keep anything
 * from the array it reads.
 */
package com.norvatia.ml.algo.anomalydetection.boxplot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.algo.anomalydetection.adjustedboxplot.AdjustedBoxPlot;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BoxPlotTest {

    /**
     * Eleven values between 9.5 and 12.1, plus 30 and -10 far on either side; both methods must
     * report just those two.
     */
    static double[] sample() {
        return new double[]{10.2, 11.5, 9.8, 10.9, 12.1, 10.4, 11.0, 9.5, 10.7, 11.8, 10.1, 30, -10};
    }

    @Test
    void findsTheOutliersOfASample() throws MLException {
        assertEquals("[-10.0, 30.0]", new BoxPlot().boxPlot(sample(), true).toJSON().getJSONObject(0).getString("outliers"));
        JSONObject adjusted = new AdjustedBoxPlot().adjustedBoxPlot(sample(), true).toJSON().getJSONObject(0);
        assertEquals("[-10.0, 30.0]", adjusted.getString("outliers"));
    }

    @Test
    void adjustedBoxPlotKeepsPointsOnTheFences() throws MLException {
        // Six equal values put the quartiles together at 5; only 9 may be reported, so values
        // equal to a fence are not outliers.
        double[] tied = {5, 5, 5, 5, 5, 5, 9};
        assertArrayEquals(new double[]{9}, new AdjustedBoxPlot().adjustedBoxPlot(tied, false).getOutliers());
    }

    @Test
    void midMeanLeavesTheCallersArrayAsItWas() {
        double[] data = {4, 1, 3, 2, 5};
        double midMean = new BoxPlot().midMean(data);
        // Comparing with a fresh literal shows any in-place sort; the second call must give the
        // same mean.
        assertArrayEquals(new double[]{4, 1, 3, 2, 5}, data);
        assertEquals(midMean, new BoxPlot().midMean(data));
    }

    @Test
    void refusesFewerThanFiveValues() {
        // Four values are one fewer than both methods take, and each must refuse them as a bad
        // request.
        MLException box = assertThrows(MLException.class, () -> new BoxPlot().boxPlot(new double[]{1, 2, 3, 4}, true));
        assertEquals(StatusCode.BAD_REQUEST, box.getStatusCode());
        MLException adjusted = assertThrows(MLException.class, () -> new AdjustedBoxPlot().adjustedBoxPlot(new double[]{1, 2, 3, 4}, true));
        assertEquals(StatusCode.BAD_REQUEST, adjusted.getStatusCode());
    }
}
