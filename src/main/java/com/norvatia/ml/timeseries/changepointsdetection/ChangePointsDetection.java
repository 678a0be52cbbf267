package com.norvatia.ml.timeseries.changepointsdetection;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Finds change points with PELT or ED_PELT and can level-shift a series so that its recent
 * segments share the last segment's mean.
 */
public class ChangePointsDetection {

    private static final int MINIMUM_SEGMENT_LENGTH = 7;
    private static final Sensitivity DEFAULT_SENSITIVITY = Sensitivity.HIGH;
    private static final Algorithm DEFAULT_ALGORITHM = Algorithm.PELT;

    /*
     * Lower values of penalty results in high number of change points
     * penalty = Math.log(dataLength) * sensitivityMultiplier
     * sensitivityMultiplier: Low: 6; Medium: 3; High: 1;
     */

    public enum Sensitivity {
        LOW,
        MEDIUM,
        HIGH
    }

    // Segmentation algorithms
    public enum Algorithm {
        PELT,
        ED_PELT
    }

    private int[] changePoints = null;

    public ChangePointsDetection() {
    }

    public ChangePointsDetection(double[] data) throws MLException {
        this(data, MINIMUM_SEGMENT_LENGTH, DEFAULT_ALGORITHM, DEFAULT_SENSITIVITY);
    }

    // user defined minimum segment length, algorithm and sensitivity
    public ChangePointsDetection(double[] data, int minSegmentLength, Algorithm changePointAlgorithm, Sensitivity changePointSensitivity) throws MLException {
        changePoints = detectLevelShift(data, minSegmentLength, changePointAlgorithm, changePointSensitivity);
    }

    public int[] detectLevelShift(double[] data, int minSegmentLength, Algorithm changePointAlgorithm, Sensitivity changePointSensitivity) throws MLException {
        double dataLength = data.length;
        // Accepts minimum segment lengths from 2 up to the data length.
        if (minSegmentLength <= 1 || minSegmentLength > dataLength) {
            throw new MLException(StatusCode.BAD_REQUEST, "Minimum segment length should be greater than one or less than size the data points !", null);
        }
        // Penalty is ln(n) times 1, 3 or 6. For 100 points, HIGH gives about 4.6, MEDIUM about
        // 13.8 and LOW about 27.6.
        double penalty = Math.log(dataLength);
        switch (changePointSensitivity) {
            case MEDIUM:
                penalty = 3 * penalty;
                break;
            case LOW:
                penalty = 6 * penalty;
                break;
            default:
                break;
        }
        switch (changePointAlgorithm) {
            case ED_PELT:
                return new EDPELT().detectChangePoints(data, minSegmentLength, penalty);
            // Any algorithm other than ED_PELT runs PELT.
            default:
                return new PELT().detectChangePoints(data, minSegmentLength, penalty);
        }
    }

    /**
     * Level shift smoothen based on change points and last segment data
     * 1. Detects change points
     * 2. Smoothens the last segment and takes its mean
     * 3. Keeps only change points beyond the middle of the series
     * 4. Smoothens the earlier retained segments and shifts them to the mean of the last segment
     * 5. Replaces the series and timestamps with the shifted segments followed by the last segment
     *
     * @param timestamps timestamps of the series, trimmed in place
     * @param timeSeries series values, replaced in place
     */
    public void levelShiftSmoothenedSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries) throws MLException {
        RefineTimeSeries refineTimeSeries = new RefineTimeSeries();
        double[] rawData = timeSeries.stream().mapToDouble(i -> i).toArray();
        int[] changePoints = detectLevelShift(rawData, MINIMUM_SEGMENT_LENGTH, DEFAULT_ALGORITHM, DEFAULT_SENSITIVITY);
        int noOfChangePoints = changePoints.length;
        // Assumes the result has at least two boundaries, the last one being the end of the
        // series, so the last segment lies between the final two.
        ArrayList<Double> lastSegmentArrayList = new ArrayList<>(timeSeries.subList(changePoints[noOfChangePoints - 2], changePoints[noOfChangePoints - 1]));
        int lastSegmentSize = lastSegmentArrayList.size();
        // The last segment needs at least MINIMUM_SEGMENT_LENGTH points, or subList throws. Its
        // final 7 points are smoothed locally before the whole segment is smoothed.
        ArrayList<Double> lastNPoints = new ArrayList<>(lastSegmentArrayList.subList(lastSegmentSize - MINIMUM_SEGMENT_LENGTH, lastSegmentSize));
        smoothenAnomalies(lastNPoints, null);
        ArrayList<Double> lastSegment = new ArrayList<>(lastSegmentArrayList.subList(0, lastSegmentSize - MINIMUM_SEGMENT_LENGTH));
        lastSegment.addAll(lastNPoints);
        refineTimeSeries.smoothenAnomalies(lastSegment);
        double lastSegmentMean = new BasicStatistics(lastSegment.stream().mapToDouble(i -> i).toArray()).getMean();

        ArrayList<Integer> finalChangePoints = new ArrayList<>();
        // Integer half. For 15 points this is 7, and since the test is strict, a change point at 7
        // is dropped.
        int halfSizeOfDataPointsSize = rawData.length / 2;

        // Removing all changePoints less than half the series
        // Mapping all change points that are greater than half to finalChangePoints
        for (int eachChangePoint = 0; eachChangePoint < noOfChangePoints; eachChangePoint++) {
            if (changePoints[eachChangePoint] > halfSizeOfDataPointsSize) {
                finalChangePoints.add(changePoints[eachChangePoint]);
            }
        }

        // Adding a segment in case if the change points has only one segment
        if (finalChangePoints.size() == 1) {
            // If only the end boundary survived, the start of the last segment is restored so that
            // segment stays delimited.
            finalChangePoints.add(0, changePoints[noOfChangePoints - 2]);
        }

        int noOfFinalChangePoints = finalChangePoints.size();
        ArrayList<Double> segment = null;
        ArrayList<Double> timeSeriesCopy = new ArrayList<>();
        ArrayList<Long> timeStampsCopy = new ArrayList<>();
        double segmentMean = -1;

        // Stops two short of the end because the final segment is appended as lastSegment after
        // the loop.
        for (int eachChpPtIndex = 0; eachChpPtIndex < (noOfFinalChangePoints - 2); eachChpPtIndex++) {

            segment = new ArrayList<>(timeSeries.subList(finalChangePoints.get(eachChpPtIndex), finalChangePoints.get(eachChpPtIndex + 1)));

            refineTimeSeries.smoothenAnomalies(segment);

            segmentMean = new BasicStatistics(segment.stream().mapToDouble(i -> i).toArray()).getMean();

            double meanDifference = lastSegmentMean - segmentMean;

            // Moves the segment so its mean matches the last segment. A mean of 10 against 25 adds
            // 15 to every value, and negatives are then clamped to 0.
            segment = segment.stream()
                    .map((Double value) -> (value + meanDifference))
                    .map((Double values) -> values < 0 ? 0 : values)
                    .collect(Collectors.toCollection(ArrayList::new));

            timeSeriesCopy.addAll(segment);

        }

        timeSeriesCopy.addAll(lastSegment);

        int seriesSize = timeSeriesCopy.size();

        // Data before the first retained change point is dropped. The timestamps kept are the
        // matching tail of the original list.
        timeStampsCopy = new ArrayList<>(timestamps.subList(timestamps.size() - seriesSize, timestamps.size()));

        // Both caller lists are replaced in place.
        timeSeries.clear();
        timeSeries.addAll(timeSeriesCopy);

        timestamps.clear();
        timestamps.addAll(timeStampsCopy);
    }

    private void smoothenAnomalies(ArrayList<Double> series, BasicStatistics lastSegmentStatistics) throws MLException {
        double eachSample;
        int lastIndex = series.size();
        // Thresholds are computed once, so values changed in the loop do not move them.
        // Out-of-range values move one standard deviation toward the mean in a single pass.
        BasicStatistics basicStatistics = new BasicStatistics(series.stream().mapToDouble((Double i) -> i).toArray());
        double lowerThreshold = basicStatistics.getLowerThreshold(1D);
        double upperThreshold = basicStatistics.getUpperThreshold(1D);
        for (int eachValueIndex = 0; eachValueIndex < lastIndex; eachValueIndex++) {
            eachSample = series.get(eachValueIndex);
            if (eachSample < lowerThreshold) {
                series.set(eachValueIndex, eachSample + basicStatistics.getStandardDeviation());
            } else if (eachSample > upperThreshold) {
                series.set(eachValueIndex, eachSample - basicStatistics.getStandardDeviation());
            }
        }
    }


    // ChangePoints accessors
    public int[] getChangePoints() {
        return changePoints;
    }

    public ChangePointsDetection setChangePoints(int[] changePoints) {
        this.changePoints = changePoints;
        return this;
    }

}
