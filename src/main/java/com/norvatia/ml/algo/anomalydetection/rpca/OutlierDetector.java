/*
 * Detects anomalies in a numeric time series by robust PCA and reports, for each flagged query
 * point, its expected value and how far it deviates. The public overloads only work out the
 * training and query split, then feed the core detectOutlier, which optionally differences the
 * series, picks a seasonal period, folds the series column by column into a matrix, z-normalises
 * it and splits it with RPCA into low-rank, sparse and error parts. Points whose sparse magnitude
 * passes the threshold inside the query range are scored, then pruned as adjacent-run or seasonal
 * false positives. replaceAnomalies reuses a returned QueryResult to overwrite flagged points with
 * estimates, and the class keeps no instance state.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.utils.PostProcess;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.commons.math3.primes.Primes;

public final class OutlierDetector implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(OutlierDetector.class.getName());

    //Default penalties for the low rank matrix (lPenalty) and the sparse matrix (sPenalty).
    private static double lPENALTY_DEFAULT_NO_DIFF = 1.0;
    /**
     * The sparse penalty is divided by the square root of the larger matrix side at use, so a 24
     * by 5 matrix gets 1.4 / sqrt(24), about 0.286.
     */
    private static double sPENALTY_DEFAULT_NO_DIFF = 1.4;

    /**
     * Percentage cut-off used three ways: below 25 a point is checked for seasonal repeats, above
     * 25 a seasonal match is kept, and below 3 times 25, that is 75, a neighbour of an anomaly is
     * dropped.
     */
    private static final double DROP_THRESHOLD = 25.0;

    public static final String TRAINING_POINT = "_trainingPoint";
    public static final String QUERY_POINT = "_queryPoint";

    /**
     * Treats the whole list as query points with no training prefix; the data must be a
     * TimeSeriesData whose getList is non-null.
     */
    public QueryResponse detectOutlier(QueryParameters queryParameters, RPCAParameters parameters) throws MLException {
        return detectOutlier(queryParameters, parameters, 0, ((TimeSeriesData) queryParameters.getData()).getList().size());
    }

    /**
     * The cast throws ClassCastException if the request carries anything other than
     * TimeSeriesData.
     */
    public QueryResponse detectOutlier(QueryParameters queryParameters, RPCAParameters parameters, int trainListSize, int queryListSize) throws MLException {
        TimeSeriesData data = (TimeSeriesData) queryParameters.getData();
        return detectOutlier(data, parameters, trainListSize, queryListSize);
    }

    /**
     * A non-zero queryPoints overrides the stored training size. For 100 points with a training
     * size of 80, queryPoints 0 gives 20 query points, while queryPoints 10 gives 90 training
     * points.
     */
    public QueryResult detectOutlier(TimeSeriesData data, RPCAParameters parameters) throws MLException {
        int trainingListSize = data.getTrainListSize();
        int listSize = 0;
        try{
            // getList is preferred, and getDoubleList is read only when getList is null; a
            // NullPointerException here becomes BAD_REQUEST.
            listSize = (data.getList() != null) ? data.getList().size() : data.getDoubleList().size();
        } catch (NullPointerException npException){
            throw new MLException(StatusCode.BAD_REQUEST, "No data given", npException);
        }
        int queryListSize = parameters.getQueryPoints();
        if(queryListSize > listSize){
            throw new MLException(StatusCode.BAD_REQUEST, "Points requested for query are greater than those provided !", null);
        }

        if(queryListSize == 0){
            queryListSize = listSize - trainingListSize;
        } else{
            trainingListSize = listSize - queryListSize;
        }

        // Reached with fewer than one query point when the training size is at least the list size
        // and queryPoints is 0, or when queryPoints is negative.
        if(queryListSize < 1){
            throw new MLException(StatusCode.BAD_REQUEST, "Atleast one query point is required when train limit is set / Invalid train limit", null);
        }
        return detectOutlier(data, parameters, trainingListSize, queryListSize);
    }

    public QueryResult detectOutlier(TimeSeriesData data, RPCAParameters parameters, int trainListSize, int queryListSize) throws MLException {
        List<Double> dataList = null;
        try {
            // Integer-style lists are converted through Utils.asDoubleList, while a double list is
            // passed through as is.
            dataList = (data.getList() != null) ? Utils.asDoubleList(data.getList()) : data.getDoubleList();
        } catch (NullPointerException npException){
            throw new MLException(StatusCode.BAD_REQUEST, "No data given.", npException);
        }

        return detectOutlier(dataList, parameters.doADFT(), parameters.isForceDiff(), parameters.isCount(),
                parameters.isPercentage(), parameters.reportAsInteger(), parameters.isSuppressNegatives(),
                trainListSize, queryListSize, parameters.getRecentPoints(), parameters.getLeastSeason(),
                parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(),
                parameters.getFilterUpperAnomaliesBelow());
    }

    /**
     * With queryPoints 0 the whole series is queried and training is 0; with 100 points and
     * queryPoints 10, training is 90.
     */
    public QueryResult detectOutlier(List<Double> data, RPCAParameters parameters) throws MLException {
        TimeSeriesUtils.preCheckTimeSeries(data);

        int trainDimension = data.size();
        int queryDimension = preCheckQueryDimension(trainDimension, parameters.getQueryPoints());

        return detectOutlier(data, parameters.doADFT(), parameters.isForceDiff(), parameters.isCount(),
                parameters.isPercentage(), parameters.reportAsInteger(), parameters.isSuppressNegatives(),
                trainDimension - queryDimension, queryDimension, parameters.getRecentPoints(), parameters.getLeastSeason(),
                parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(),
                parameters.getFilterUpperAnomaliesBelow());
    }

    /**
     * filterAnomaliesBelow and its lower and upper variants are fractions that are multiplied by
     * 100 before they are compared with deviation percentages, so 0.1 means 10 percent.
     */
    public QueryResult detectOutlier(List<Double> data, boolean doADFT, boolean forceDiff, boolean isCount,
            boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives, int trainingPoints, int queryPoints,
            int recentPoints, int leastSeason, double threshold, double filterAnomaliesBelow,
            double filterLowerAnomaliesBelow, double filterUpperAnomaliesBelow) throws MLException {
        long startTime = System.currentTimeMillis();
        TimeSeriesUtils.preCheckTimeSeries(data);
        PostProcess.checkPostProcessConfigurations(isCount, isPercentage);
        // A shared filter excludes the side-specific ones and is copied into both;
        // filterAnomaliesBelow keeps its own value for the general check further down.
        if (filterAnomaliesBelow != 0) {
            if (filterLowerAnomaliesBelow != 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4916, Cannot specify filterLowerAnomaliesBelow when filterAnomaliesBelow is specified ! ", null);
            }
            if (filterUpperAnomaliesBelow != 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4917, Cannot specify filterUpperAnomaliesBelow when filterAnomaliesBelow is specified ! ", null);
            }
            filterLowerAnomaliesBelow = filterAnomaliesBelow;
            filterUpperAnomaliesBelow = filterAnomaliesBelow;
        }

        int size = data.size();
        double[] inputArray = new double[size];
        IntStream.range(0, size).forEach(n -> inputArray[n] = data.get(n));

        long detrendTime = System.currentTimeMillis();
        double[] detrendedSeries = new double[size];
        // Starts as a copy of the raw series and is replaced only when differencing applies.
        System.arraycopy(inputArray, 0, detrendedSeries, 0, size);
        AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(inputArray);
        // forceDiff takes precedence, and the ADF test runs only when differencing is not forced
        // and doADFT is set.
        if (forceDiff) {
            dickeyFullerTest.computeDiff();
            detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
        } else if (doADFT) {
            dickeyFullerTest.AugmentedDickeyFullerTest();
            if (dickeyFullerTest.isNeedsDiff()) {
                detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
            }
        }

        // True when forced, or when the ADF test ran and asked for differencing; later steps use
        // it to turn predicted steps back into levels.
        boolean differenced = (doADFT) ? dickeyFullerTest.isNeedsDiff() || forceDiff : forceDiff;
        detrendTime = System.currentTimeMillis() - detrendTime;

        long frequencyDetectionTime = System.currentTimeMillis();
        // leastSeason -1 skips spectral detection and sets frequency to size, which fails the
        // check below and sends shaping down the factor branch.
        int frequency = (leastSeason == -1) ? size : new FourierTransform(detrendedSeries).getTopValidFrequency(leastSeason);
        frequencyDetectionTime = System.currentTimeMillis() - frequencyDetectionTime;

        long dataTransformationTime = System.currentTimeMillis();
        int nRows = 24;
        int nColumns = 1;
        // The period must be shorter than the series and at least leastSeason. The column count is
        // ceil(size / period), so 100 points with period 24 give 24 rows and 5 columns, and the
        // last 20 cells stay zero.
        if ((frequency < size) && (frequency >= leastSeason)) {
            nRows = frequency;
            nColumns = (size / nRows);
            if ((size % nRows) != 0) {
                nColumns++;
            }
        } else {
            // Without a usable season, shape the matrix from the middle factors of a composite size.
            int nearestComposite = size;
            // A prime size is bumped by one so it has middle factors, which leaves one padded cell
            // in the matrix.
            if (Primes.isPrime(size)) {
                nearestComposite = size + 1;
            }
            SortedSet<Integer> factorsSet = MathUtils.factors(nearestComposite);
            int factorsCount = factorsSet.size();
            Integer[] factors = factorsSet.toArray(new Integer[factorsCount]);
            // With an even count the two middle entries become rows and columns; a set
            // {1,2,4,5,10,20} gives midFactor 3, so 4 rows and 5 columns, while an odd count uses
            // the middle entry for both.
            int midFactor = factorsCount / 2;
            if ((factorsCount % 2) == 0) {
                nRows = factors[midFactor - 1];
                nColumns = factors[midFactor];
            } else {
                nRows = nColumns = factors[midFactor];
            }
        }
        double lpenalty = 0;
        Double spenalty = null;
        // spenalty starts null, so this default pair is applied on every call.
        if (spenalty == null) {
            lpenalty = lPENALTY_DEFAULT_NO_DIFF;
            spenalty = sPENALTY_DEFAULT_NO_DIFF / Math.sqrt(Math.max(nRows, nColumns));
        }

        double[] transformedSeries = Arrays.copyOfRange(detrendedSeries, 0, size);

        BasicStatistics statistics = new BasicStatistics(transformedSeries);
        double mean = statistics.getMean();
        double stdev = statistics.getStandardDeviation();
        // Normalisation is skipped for a constant series. Scaling by stdev 0 then zeroes S and E
        // and sets L to the mean, so no point passes a non-negative threshold.
        if (stdev != 0) {
            transformedSeries = MathUtils.normalDistribution(transformedSeries, mean, stdev);
        }

        //Input to the RPCA function is always 2D matrix.
        double[][] input2DArray = vectorToMatrix(transformedSeries, nRows, nColumns);
        dataTransformationTime = System.currentTimeMillis() - dataTransformationTime;

        long rsvdTime = System.currentTimeMillis();
        // rsvdTime brackets only the constructor, which is where the decomposition cost is
        // measured.
        RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);
        rsvdTime = System.currentTimeMillis() - rsvdTime;

        long anomalyIdentificationTime = System.currentTimeMillis();
        double[][] outputE = rSVD.getErrorMatrix().getData();
        double[][] outputS = rSVD.getSparseMatrix().getData();
        double[][] outputL = rSVD.getLowRankMatrix().getData();
        //Crude data denormalization
        for (int rowIndex = 0; rowIndex < nRows; rowIndex++) {
            for (int columnIndex = 0; columnIndex < nColumns; columnIndex++) {
                outputL[rowIndex][columnIndex] = (outputL[rowIndex][columnIndex] * stdev) + mean;
                outputS[rowIndex][columnIndex] = (outputS[rowIndex][columnIndex] * stdev);
                outputE[rowIndex][columnIndex] = (outputE[rowIndex][columnIndex] * stdev);
            }
        }

        ArrayList<Integer> anomalies = new ArrayList<>();
        ArrayList<Integer> detectedFlatIndices = new ArrayList<>();

        Map<Integer, Map<String, Double>> explanation = new LinkedHashMap<>();
        Map<Integer, Map<String, Double>> upperAnomalies = new LinkedHashMap<>();
        Map<Integer, Map<String, Double>> lowerAnomalies = new LinkedHashMap<>();
        Set<Integer> falsePositives = new HashSet<>();
        Set<Integer> seasonalFalsePositives = new HashSet<>();

        Map<String, Double> predictions;
        int previousIndex = -1;
        int flatIndex = 0;
        int anomalyIndex = 0;

        double significance;
        double expectedValue = 0.0;
        double actualValue;
        double deviationPercentage;
        double absoluteDeviationPercentage;
        double[] expectedValues = new double[nRows * nColumns];
        // Expected value of every point: low rank plus error, with the previous value added back when differenced.
        for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                // Column-major flattening, the same layout vectorToMatrix uses, so flatIndex
                // matches the position in the input series.
                flatIndex = (eachColumn * nRows) + eachRow;
                expectedValue = outputL[eachRow][eachColumn] + outputE[eachRow][eachColumn];
                // When differenced, the model predicts a step, so the previous actual value is
                // added back to give a level; index 0 uses itself. The size guard keeps padding
                // cells from reading past the input.
                if (differenced && (flatIndex < size)) {
                    expectedValue += (flatIndex == 0) ? inputArray[flatIndex] : inputArray[flatIndex - 1];
                }
                expectedValues[flatIndex] = expectedValue;
            }
        }

        // Iterating columns then rows visits flat indices in increasing order, so each point's
        // predecessor has been handled before the adjacency check below.
        for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                // Every detected index, training ones included, is recorded so a seasonal lag can
                // match a point in the training part.
                if (Math.abs(outputS[eachRow][eachColumn]) > threshold) {
                    flatIndex = (eachColumn * nRows) + eachRow;
                    // Query-relative index: with 90 training points, flat index 95 becomes anomaly
                    // 5.
                    anomalyIndex = flatIndex - trainingPoints;
                    detectedFlatIndices.add(flatIndex);

                    if ((flatIndex < (trainingPoints + queryPoints)) && (flatIndex >= trainingPoints)) {
                        expectedValue = outputL[eachRow][eachColumn] + outputE[eachRow][eachColumn];
                        if (differenced) {
                            expectedValue += (flatIndex == 0) ? inputArray[flatIndex] : inputArray[flatIndex - 1];
                        }
                        // The context window holds recentPoints + 1 values ending at the point;
                        // recentPoints 5 at flat index 12 takes indices 7 to 12, and points with
                        // too little history get significance 0.
                        if (flatIndex < recentPoints) {
                            significance = 0;
                        } else {
                            List<Double> recentPast = data.subList(flatIndex - recentPoints, flatIndex + 1);
                            double[] recentPastData = recentPast.stream().mapToDouble(x -> x).toArray();
                            significance = BasicStatistics.getContextualSignificance(recentPastData);
                        }
                        actualValue = inputArray[flatIndex];
                        // Signed deviation relative to the expected value, so expected 200 and
                        // actual 260 give 30. An expected value of 0 yields NaN, and every
                        // comparison below is then false, so such a point is never reported.
                        deviationPercentage = (expectedValue != 0) ? ((actualValue - expectedValue) / expectedValue) * 100.0 : Double.NaN;
                        absoluteDeviationPercentage = Math.abs(deviationPercentage);
                        // With the default filter of 0, any non-zero deviation passes.
                        if (absoluteDeviationPercentage > filterAnomaliesBelow * 100) {
                            anomalies.add(anomalyIndex);
                            predictions = new LinkedHashMap<>();
                            predictions.put("Expected", PostProcess.postProcessCore(expectedValue, isCount, isPercentage, reportAsInteger, suppressNegatives));
                            predictions.put("Actual", actualValue);
                            predictions.put("Difference", PostProcess.postProcessCore(Math.abs(expectedValue - actualValue), isCount, isPercentage, reportAsInteger, suppressNegatives));
                            predictions.put("DeviationPercentage", deviationPercentage);
                            predictions.put("ContextualSignificance", significance);

                            // explanation keeps a copy with the signed deviation taken before it
                            // is overwritten with its absolute value for the side maps. A point
                            // that passes the general filter but not its side filter stays in
                            // anomalies without an explanation entry.
                            if (actualValue > expectedValue && absoluteDeviationPercentage > filterUpperAnomaliesBelow * 100) {
                                explanation.put(anomalyIndex, new LinkedHashMap<>(predictions));
                                predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
                                upperAnomalies.put(anomalyIndex, predictions);
                            } else if (actualValue < expectedValue && absoluteDeviationPercentage > filterLowerAnomaliesBelow * 100) {
                                explanation.put(anomalyIndex, new LinkedHashMap<>(predictions));
                                predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
                                lowerAnomalies.put(anomalyIndex, predictions);
                            }
                        }
                        // Small deviations may be seasonal repeats rather than anomalies
                        if ((leastSeason != -1) && (absoluteDeviationPercentage < DROP_THRESHOLD)) {
                            identifySeasonalFalsePositives(flatIndex, trainingPoints, frequency, detectedFlatIndices, seasonalFalsePositives, leastSeason);
                        }
                        // In a run of close anomalies the newest is marked and its predecessor
                        // unmarked. For anomalies 5, 6 and 7, all under 75 percent, 6 is marked,
                        // then replaced by 7, so only 7 is dropped.
                        previousIndex = anomalyIndex - 1;
                        if ((anomalies.contains(previousIndex)) && (absoluteDeviationPercentage < (3 * DROP_THRESHOLD))) {
                            if (falsePositives.contains(previousIndex)) {
                                falsePositives.remove(previousIndex);
                            }
                            falsePositives.add(anomalyIndex);
                        }
                    }
                }
            }
        }
        //Merge regular false positives and seasonal false positives
        falsePositives.addAll(seasonalFalsePositives);
        // A seasonal match is kept when its signed explanation deviation exceeds 25 in magnitude.
        // The earlier point of a pair can qualify, since only the later one had to be under 25.
        if (!anomalies.isEmpty()) {
            if (!seasonalFalsePositives.isEmpty()) {
                for (int eachSeasonalFP : seasonalFalsePositives) {
                    if (explanation.containsKey(eachSeasonalFP) && (Math.abs(explanation.get(eachSeasonalFP).get("DeviationPercentage")) > DROP_THRESHOLD)) {
                        falsePositives.remove(eachSeasonalFP);
                    }
                }
            }
            if (!falsePositives.isEmpty()) {
                for (int falsePositive : falsePositives) {
                    // The cast selects List.remove(Object) rather than removal by position.
                    anomalies.remove((Integer) falsePositive);
                    explanation.remove(falsePositive);
                    if (upperAnomalies.containsKey(falsePositive)) {
                        upperAnomalies.remove(falsePositive);
                    }
                    if (lowerAnomalies.containsKey(falsePositive)) {
                        lowerAnomalies.remove(falsePositive);
                    }
                }
            }
        }
        anomalyIdentificationTime = System.currentTimeMillis() - anomalyIdentificationTime;

        // The matrices keep their padded shape, while the expected values are trimmed back to the
        // series length.
        final QueryResult queryResult = new QueryResult()
                .setDifferenced(differenced)
                .setErrorMatrix(outputE)
                .setLowRankMatrix(outputL)
                .setSparseMatrix(outputS)
                .setAnomalies(anomalies)
                .setExplanation(explanation)
                .setUpperAnomalies(upperAnomalies)
                .setLowerAnomalies(lowerAnomalies)
                .setExpectedValues(Arrays.copyOfRange(expectedValues, 0, size));

        // rSVD.iterations() reports how many RPCA iterations the decomposition took, next to the
        // stage timings.
        LOGGER.log(Level.INFO, "OutlierDetector: [detrending: {0} ms; freqeuncyDetection: {1} ms; dataTransformation: " +
                        "{2} ms; RSVD: {3} iterations, {4} ms; anomalyIdentification: {5} ms, total: {6} ms]",
                new Object[]{detrendTime, frequencyDetectionTime, dataTransformationTime, rSVD.iterations(), rsvdTime,
                        anomalyIdentificationTime, (System.currentTimeMillis() - startTime)});
        return queryResult;
    }

    /**
     * Fills the matrix column by column: with 24 rows, n = 50 lands at row 2, column 2. Cells past
     * x.length stay 0, and rows times cols must be at least x.length.
     */
    private double[][] vectorToMatrix(double[] x, int rows, int cols) {
        double[][] input2DArray = new double[rows][cols];
        IntStream.range(0, x.length).forEachOrdered(n -> {
            int i = n % rows;
            int j = (int) Math.floor(n / rows);
            input2DArray[i][j] = x[n];
        });
        return input2DArray;
    }


    private void identifySeasonalFalsePositives(int currentDetectedFlatIndex, int trainingPoints, int frequency, List<Integer> detectedFlatIndices,
                                                Set<Integer> seasonalFalsePositives, int leastSeason) {
        // detectedFlatIndices already holds the current index, so a size of 1 means no earlier
        // detection to compare with.
        if (detectedFlatIndices.size() == 1) {
            return; // If there is only one anomaly, it can be anything, not seasonal false positives.
        }

        //Check if the outlier repeats with the season and so is not an outlier
        //     .
        //   .   .
        // .       . is a seasonal FP if the seas. lag is 6 indices!
        if (frequency < leastSeason) { // Ignore seasons shorter than the least season.
            return;
        }
        // Only an exact one-period lag counts. With period 24 and 90 training points, detections
        // at 80 and 104 add only query index 14, because 80 lies in training.
        for (int previousAnomaly : detectedFlatIndices) {
            if (currentDetectedFlatIndex - previousAnomaly == frequency) {
                // previousAnomaly is a seasonal False Positive !
                if (previousAnomaly >= trainingPoints) {
                    seasonalFalsePositives.add(previousAnomaly - trainingPoints);
                }
                seasonalFalsePositives.add(currentDetectedFlatIndex - trainingPoints);
            }
        }
    }

    //Replaces anomalies with their expected values

    public List<String> replaceAnomalies(List<Double> learnPoints, QueryResult queryResult, int nextLearnWindow) throws MLException {
        // Returns the learn points as strings with each reported anomaly replaced by its L plus E
        // estimate, rounded to two decimals. Anomaly indices are query-relative, so
        // nextLearnWindow must equal the query count of the run that produced queryResult for each
        // index to land on the same point.
        boolean differenced = queryResult.isDifferenced();
        int previousTrainPoints = learnPoints.size() - nextLearnWindow;
        List<String> anomaliesReplaced = new ArrayList<>();
        for (double eachLearnPoint : learnPoints) {
            anomaliesReplaced.add(String.valueOf(eachLearnPoint));
        }
        List<Integer> detectedIndices = queryResult.getAnomalies();
        if (!detectedIndices.isEmpty()) {
            double[][] l = queryResult.getLowRankMatrix();
            double[][] e = queryResult.getErrorMatrix();
            // The row count of the stored low-rank matrix is the nRows used when folding, so the
            // same column-major arithmetic recovers each cell.
            int rowDimension = l.length; //Rectangular matrix
            int flatIndex = 0;
            int row = 0;
            int column = 0;
            double estimate = 0;
            for (int eachDetectedIndex : detectedIndices) {
                flatIndex = previousTrainPoints + eachDetectedIndex;
                row = flatIndex % rowDimension;
                column = (int) Math.floor(flatIndex / rowDimension);
                estimate = l[row][column] + e[row][column];
                if (differenced) {
                    // Mirrors the differenced reconstruction in detectOutlier, using the learn
                    // points as the previous actual values.
                    estimate += ((flatIndex == 0) ? learnPoints.get(flatIndex) : learnPoints.get(flatIndex - 1));
                }
                anomaliesReplaced.set(flatIndex, String.valueOf(MathUtils.twoDecimalFormat(estimate)));
            }

        }

        return anomaliesReplaced;
    }

    /**
     * Drops elements from the front until at most window remain and returns how many were dropped;
     * size 10 with window 7 removes 3, and a null list returns 0.
     */
    public static int windowProcess(List<String> dataList, int window) {
        int popWindow = 0;
        try {
            while (dataList.size() > window) {
                popWindow++;
                dataList.remove(0);
            }
            return popWindow;
        } catch (NullPointerException nPException) {
            return 0;
        }

    }

    /**
     * queryDimension 0 means the whole series is queried; asking for more query points than there
     * are points is rejected.
     */
    protected static int preCheckQueryDimension(int trainDimension, int queryDimension) throws MLException {
        if (queryDimension > trainDimension) {
            throw new MLException(StatusCode.BAD_REQUEST, "4902, Points requested for query are greater than those provided ! ", null);
        }

        return (queryDimension == 0) ? trainDimension : queryDimension;
    }

}
