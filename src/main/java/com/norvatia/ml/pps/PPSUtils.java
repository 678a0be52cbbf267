package com.norvatia.ml.pps;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Utility functions class for PPS
 *
 */
public class PPSUtils {

    /**
     * Averaging modes accepted by F1Score.
     */
    public enum F1_AVERAGE {
        MACRO, MICRO, WEIGHTED
    }

    /**
     * Calculates the confusion matrix for the actual and predicted values
     * @param actual
     * @param predicted
     * @return confusion matrix
     * @throws MLException (The actual and predicted sizes don't match)
     */
    protected static int[][] confusionMatrix(int[] actual, int[] predicted) throws MLException {

        // Labels are used directly as matrix indices, so they must be non-negative. The matrix is
        // (max label + 1) square, so labels {0, 7} give 8x8 with empty rows. Empty input gives a
        // 1x1 matrix of zero.
        int length = actual.length;
        if (actual.length != predicted.length) {
            throw new MLException(StatusCode.BAD_REQUEST, "The actual and predicted sizes don't match", null);
        }

        // get unique classes
        HashSet<Integer> uniqueclasses = new HashSet<>();
        IntStream.range(0, length)
                .forEach(eachSample -> {
                    uniqueclasses.add(actual[eachSample]);
                    uniqueclasses.add(predicted[eachSample]);
                });

        // get last class
        int maxClass = 0;
        for (int eachClass : uniqueclasses) {
            if (eachClass > maxClass) {
                maxClass = eachClass;
            }
        }

        // create confusion matrix
        int[][] confusionMatrix = new int[maxClass + 1][maxClass + 1];

        // populating the confusion matrix
        for (int eachEntry = 0; eachEntry < length; eachEntry++) {
            // Rows are actual classes and columns are predicted classes.
            confusionMatrix[actual[eachEntry]][predicted[eachEntry]] += 1;
        }

        return confusionMatrix;
    }

    /**
     * Calculates the average F1 Score for the actual and predicted values
     * @param actual
     * @param predicted
     * @param average
     * @return average F1 Score
     * @throws MLException (The actual and predicted sizes don't match)
     */
    protected static double F1Score(int[] actual, int[] predicted, F1_AVERAGE average) throws MLException {

        int[][] confusionMatrix = confusionMatrix(actual, predicted);

        int classCount = confusionMatrix.length;

        int[] truePositives = new int[classCount];
        int[] falsePositives = new int[classCount];
        int[] falseNegatives = new int[classCount];
        for (int eachClass = 0; eachClass < classCount; eachClass++) {
            for (int rowAndCol = 0; rowAndCol < classCount; rowAndCol++) {
                if (rowAndCol == eachClass) {
                    truePositives[eachClass] = confusionMatrix[eachClass][rowAndCol];
                } else {
                    // For class c, false positives come from column c off the diagonal (predicted
                    // c, actually other). False negatives come from row c off the diagonal.
                    falsePositives[eachClass] += confusionMatrix[rowAndCol][eachClass];
                    falseNegatives[eachClass] += confusionMatrix[eachClass][rowAndCol];
                }
            }
        }

        double f1Score = 0;
        switch (average) {
            case WEIGHTED:
                double temp;
                for (int eachClass = 0; eachClass < classCount; eachClass++) {
                    // Each class F1 is weighted by its support (TP + FN), then divided by the
                    // sample count. A class with no samples gives 0/0 = NaN and counts as 0. Empty
                    // input returns NaN.
                    temp = (truePositives[eachClass] + falseNegatives[eachClass]) * (2.0 * truePositives[eachClass] / (2 * truePositives[eachClass] + falseNegatives[eachClass] + falsePositives[eachClass]));
                    f1Score += (Double.isNaN(temp)) ? 0 : temp;
                }
                f1Score /= actual.length;
                break;
            case MACRO:
                for (int eachClass = 0; eachClass < classCount; eachClass++) {
                    // Unused label values between 0 and the max still count in the divisor.
                    // Perfect predictions on labels {0, 2} give (1 + 0 + 1) / 3 = 0.667.
                    temp = 2.0 * truePositives[eachClass] / (2 * truePositives[eachClass] + falseNegatives[eachClass] + falsePositives[eachClass]);
                    f1Score += (Double.isNaN(temp)) ? 0 : temp;
                }
                f1Score /= classCount;
                break;
            case MICRO:
                double truePositivesSum = Arrays.stream(truePositives).sum();
                // Each miss adds once to FP and once to FN, so this equals accuracy. For 8 right
                // of 10: 16 / (16 + 2 + 2) = 0.8.
                temp = 2.0 * truePositivesSum / (2.0 * truePositivesSum + Arrays.stream(falseNegatives).sum() + Arrays.stream(falsePositives).sum());
                f1Score += (Double.isNaN(temp)) ? 0 : temp;
                break;
        }

        return f1Score;
    }

    /**
     * Calculates the median
     * @param values
     * @return median
     */
    protected static double median(List<Double> values) {
        // Copies first so the caller's list is not reordered. An empty list throws
        // IndexOutOfBoundsException below.
        values = new ArrayList<>(values);
        Collections.sort(values);
        int length = values.size();
        if (length % 2 == 0) {
            // An even count averages the two middle values: [3, 1, 2, 4] sorts to [1, 2, 3, 4],
            // giving (3 + 2) / 2 = 2.5.
            return (values.get(length / 2) + values.get((length / 2) - 1)) / 2;
        }
        return values.get(length / 2);
    }

    /**
     * Calculates the mean
     * @param values
     * @return mean
     */
    protected static double mean(List<Double> values) {
        // An empty list gives 0.0 / 0 = NaN. A null element throws on unboxing.
        return values.stream()
                .mapToDouble(eachValue -> eachValue).sum() / values.size();
    }

    /**
     * Calculates the Mean Absolute Error
     * @param actual
     * @param predicted
     * @return MAE
     * @throws MLException (The actual and predicted sizes don't match)
     */
    protected static double mae(List<Double> actual, List<Double> predicted) throws MLException {
        int actualLength = actual.size();
        if (actualLength != predicted.size()) {
            throw new MLException(StatusCode.BAD_REQUEST, "The actual and prediced sizes don't match", null);
        }
        // A null element throws on unboxing, and empty lists give 0 / 0 = NaN.
        double error = IntStream.range(0, actualLength).
                mapToDouble(eachValue -> Math.abs(actual.get(eachValue) - predicted.get(eachValue))).sum();
        return error / actualLength;
    }
}
