/*
 * Segments a univariate series by kernel change-point detection. The series is first turned into
 * an RBF Gram matrix, then a pruned dynamic program over segment end positions picks the split
 * that minimises summed kernel cost plus one penalty per segment. detectChangePoints calls costFit
 * once to build the matrix and then calls predict. For each end index, predict extends the best
 * partitions stored for earlier admissible start points, keeps the cheapest, and prunes start
 * points that can no longer win. Partitions are LinkedHashMaps from {start, end} arrays to cost,
 * so insertion order is segment order.
 */
package com.norvatia.ml.timeseries.changepointsdetection;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Holds no fields, so every method works only on its arguments and one instance can serve several
 * series.
 */
public class PELT {

    /**
     * Detects the change Points using PELT Algorithm
     *
     * @param data               Univariate Data Values
     * @param minimumSegmentSize Desired Minimum segment length
     * @param penalty            penalty value to avoid Overfit
     * @return Array of index of change points
     * @throws MLException
     */
    protected int[] detectChangePoints(double[] data, int minimumSegmentSize, double penalty) throws MLException {
        // Built once so every segment cost in predict is a sub-block sum rather than a fresh
        // kernel evaluation.
        double[][] gramMatrix = costFit(data);
        LinkedHashMap<int[], Double> bestPartition = predict(data, gramMatrix, minimumSegmentSize, penalty);
        List<Integer> changePoints = new ArrayList<>();
        for (Map.Entry<int[], Double> entry : bestPartition.entrySet()) {
            // Takes each segment's end index in insertion order; the seed {0, 0} entry puts 0
            // first, and the last value is data.length.
            changePoints.add(entry.getKey()[1]);
        }
        return changePoints.stream().mapToInt(i -> i).toArray();
    }

    protected LinkedHashMap<int[], Double> predict(double[] data, double[][] costRBFMatrix, int minimumSegmentSize, double penalty) throws MLException {
        // Maps each end index t to the cheapest partition of data[0, t) found so far; index 0 is
        // seeded with a zero-cost placeholder segment that every partition starts from.
        LinkedHashMap<Integer, LinkedHashMap<int[], Double>> partitions = new LinkedHashMap<>();
        partitions.put(0, new LinkedHashMap<>() {{
            put(new int[]{0, 0}, 0.0);
        }});

        // Start points still able to begin the last segment, kept ascending because they are
        // appended as ends advance and pruning preserves order.
        List<Integer> admissiblePoints = new ArrayList<>();
        // Candidate end indices run from minimumSegmentSize to data.length inclusive, since
        // segment ends are exclusive.
        int[] indices = IntStream.range(minimumSegmentSize, data.length + 1).toArray();
        for (int eachIndex : indices) {
            // The start point that becomes legal here lies exactly minimumSegmentSize back; with
            // size 2, end 5 admits start 3.
            int newAdmissiblePoint = eachIndex - minimumSegmentSize;
            if (partitions.get(newAdmissiblePoint) != null) { // a point with no partition can never end a segment
                admissiblePoints.add(newAdmissiblePoint);
            }
            List<LinkedHashMap<int[], Double>> subProblems = new ArrayList<>();
            for (int eachAdmissiblePoint : admissiblePoints) {
                LinkedHashMap<int[], Double> tempParition = new LinkedHashMap<>();
                if (partitions.get(eachAdmissiblePoint) != null) {
                    // Cloned so extending this candidate leaves the partition stored for
                    // eachAdmissiblePoint unchanged for later ends; int[] keys compare by
                    // identity, so the new segment is always a new entry.
                    tempParition = (LinkedHashMap<int[], Double>) partitions.get(eachAdmissiblePoint).clone();
                    // Each segment carries its kernel cost plus the penalty, so a partition's
                    // total is its cost plus penalty times segment count.
                    tempParition.put(new int[]{eachAdmissiblePoint, eachIndex}, costError(costRBFMatrix, eachAdmissiblePoint, eachIndex) + penalty);
                    subProblems.add(tempParition);
                }
            }
            partitions.put(eachIndex, minimumCostPartiton(subProblems));
            // Pruning runs after the best partition for this end is stored, because each candidate
            // is tested against that best total.
            admissiblePoints = fetchValidAdmissiblePoints(admissiblePoints, subProblems, partitions.get(eachIndex), penalty);
        }
        return partitions.get(data.length);
    }

    private List<Integer> fetchValidAdmissiblePoints(List<Integer> admissiblePoints, List<LinkedHashMap<int[], Double>> subProblems, LinkedHashMap<int[], Double> partitonHashMap, double penalty) throws MLException {
        // Admissible points are only added when their partition exists and partitions are never
        // removed, so each produced one sub-problem and both lists align by index.
        int min = admissiblePoints.size() < subProblems.size() ? admissiblePoints.size() : subProblems.size();
        List<Integer> newAdmissiblePoints = new ArrayList<>();
        for (int eachadmissiblePoint = 0; eachadmissiblePoint < min; eachadmissiblePoint++) {
            double partitionSum = calculateSum(partitonHashMap);
            double eachSubProblemSum = calculateSum(subProblems.get(eachadmissiblePoint));
            // A start point whose extension already exceeds the optimum by more than the penalty
            // cannot give a cheaper partition later, so it is dropped; with a non-negative penalty
            // the optimum itself always survives.
            if (eachSubProblemSum <= partitionSum + penalty) {
                newAdmissiblePoints.add(admissiblePoints.get(eachadmissiblePoint));
            }
        }
        return newAdmissiblePoints;
    }

    private LinkedHashMap<int[], Double> minimumCostPartiton(List<LinkedHashMap<int[], Double>> subProblems) {
        int sizeofSubproblems = subProblems.size();
        if (subProblems.size() == 1) return subProblems.get(0);
        double sum = Double.POSITIVE_INFINITY;
        int minIndex = -1;
        for (int eachSubProblem = 0; eachSubProblem < sizeofSubproblems; eachSubProblem++) {
            double eachSubProbSum = calculateSum(subProblems.get(eachSubProblem));
            // Strict comparison keeps the earliest candidate on ties, which is the smallest start
            // point since the list is ascending.
            if (eachSubProbSum < sum) {
                sum = eachSubProbSum;
                minIndex = eachSubProblem;
            }
        }
        return subProblems.get(minIndex);
    }

    private double calculateSum(LinkedHashMap<int[], Double> hashMap) {
        double sum = 0.0;
        for (Map.Entry<int[], Double> entry : hashMap.entrySet()) {
            sum += entry.getValue();
        }
        return sum;
    }

    /**
     * Calculated the RBF kernel to find the gram matrix
     *
     * @param data Univariate Data Values
     * @return Gram Matrix
     */
    private double[][] costFit(double[] data) {
        double[][] gramMatrix = new double[data.length][data.length];
        double[] distanceMeasures = sqEuclidean(data);
        int distanceMeasuresLength = distanceMeasures.length;
        double[] CopyOfDistanceMeasures = Arrays.copyOf(distanceMeasures, distanceMeasuresLength);
        Arrays.sort(CopyOfDistanceMeasures);
        // Median of the pairwise squared distances; for data {0, 1, 3} they are 1, 9, 4, sorted 1,
        // 4, 9, median 4. With fewer than two points the array is empty and this indexing fails.
        double median = (distanceMeasuresLength % 2 == 0) ? (CopyOfDistanceMeasures[distanceMeasuresLength / 2 - 1] + CopyOfDistanceMeasures[distanceMeasuresLength / 2]) / 2 : CopyOfDistanceMeasures[distanceMeasuresLength / 2];
        // The inverse median sets the kernel bandwidth; a zero median falls back to 1 instead of
        // dividing by zero.
        double gamma = (median != 0) ? 1 / median : 1;
        for (int eachMeasure = 0; eachMeasure < distanceMeasuresLength; eachMeasure++) {
            distanceMeasures[eachMeasure] *= gamma;
            // Scaled distances are clipped to [0.01, 100], so off-diagonal kernel values lie
            // between exp(-100) and exp(-0.01); two equal points get about 0.990, not 1. In the
            // example, gamma 0.25 turns 1, 9, 4 into 0.25, 2.25, 1.
            if (distanceMeasures[eachMeasure] < 1e-2) distanceMeasures[eachMeasure] = 1e-2;
            else if (distanceMeasures[eachMeasure] > 1e2) distanceMeasures[eachMeasure] = 1e2;
            distanceMeasures[eachMeasure] = -distanceMeasures[eachMeasure];
        }
        int flattendIndex = 0;
        // Walks pairs in the same row-major upper-triangle order sqEuclidean used, so
        // flattendIndex matches each pair; values are mirrored to keep the matrix symmetric.
        for (int eachRow = 0; eachRow < data.length; eachRow++) {
            for (int eachCol = eachRow + 1; eachCol < data.length; eachCol++) {
                double value = Math.exp(distanceMeasures[flattendIndex]);
                gramMatrix[eachRow][eachCol] = value;
                gramMatrix[eachCol][eachRow] = value;
                flattendIndex++;
            }
            // The diagonal is exactly 1, which costError relies on when it uses the segment length
            // as the trace.
            gramMatrix[eachRow][eachRow] = 1.0;
        }
        return gramMatrix;
    }

    /**
     * Calculates the kernel cost of the points in the segment
     *
     * @param gramMatrix RBF Gram Matrix
     * @param start      first point in the segment
     * @param end        end of the segment (exclusive)
     * @return segment cost
     * @throws MLException
     */
    private double costError(double[][] gramMatrix, int start, int end) throws MLException {
        // Rejects empty segments; a minimumSegmentSize of 0 makes predict's first candidate [0, 0)
        // and ends here.
        if (end - start < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "Not enough points to get the cost", null);
        }
        // subMatrix takes inclusive bounds, hence end - 1.
        double[][] subGramMatrix = subMatrix(gramMatrix, start, end - 1, start, end - 1);
        double diagonalSum = subGramMatrix.length;
        double sumOfSubGramMatrix = matrixSum(subGramMatrix);
        // Kernel cost is the trace minus the block sum over the length; for two points with kernel
        // value k, 2 - (2 + 2k) / 2 = 1 - k, so similar points cost little.
        return diagonalSum - (sumOfSubGramMatrix) / (end - start);
    }

    private static double[][] subMatrix(double[][] matrix, int startRowIndex,
                                        int endRowIndex, int startColumnIndex, int endColumnIndex) {
        // gets the number of rows in original
        // matrix.
        int nRows = matrix.length;

        // gets the number of columns in original
        // matrix.
        int nColumns = matrix[0].length;

        // gets the size of new matrix.
        // from given start to end index.
        nRows = endRowIndex - startRowIndex + 1;
        // Both end indices are inclusive, so rows 2 to 4 give three rows.
        nColumns = endColumnIndex - startColumnIndex + 1;

        double[][] subMatrix = new double[nRows][nColumns];
        // copies the elements from original matrix
        // to new matrix.
        for (int eachRow = 0; eachRow < nRows; eachRow++) {

            // loops the columns in original matrix.
            for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
                subMatrix[eachRow][eachColumn] = matrix[eachRow + startRowIndex][eachColumn + startColumnIndex];
            }
        }

        // return the new matrix.
        return subMatrix;
    }

    private double matrixSum(double[][] subGramMatrix) {
        int dataLength = subGramMatrix.length;
        double sum = 0.0;
        for (int eachRow = 0; eachRow < dataLength; eachRow++) {
            for (int eachCol = 0; eachCol < dataLength; eachCol++) {
                // Sums the whole square block, both triangles and the diagonal, as the cost
                // formula needs.
                sum += subGramMatrix[eachRow][eachCol];
            }
        }
        return sum;
    }

    /**
     * Calculates sq Euclid Distance measure between the data points
     *
     * @param data Univariate Data Values
     * @return Flattened Euclid Distance measure
     */
    private double[] sqEuclidean(double[] data) {
        int dataLength = data.length;
        // n(n+1)/2 - n equals n(n-1)/2, the number of unordered pairs; for n = 4 that is 6.
        double totalUniqueDistanceMeasures = (((dataLength * (dataLength + 1)) / 2.0) - dataLength);
        double[] distMeasures = new double[(int) totalUniqueDistanceMeasures];
        int flattenedIndex = 0;
        for (int eachRow = 0; eachRow < dataLength; eachRow++) {
            double dataPoint1 = data[eachRow];
            for (int eachCol = eachRow + 1; eachCol < dataLength; eachCol++) {
                double dataPoint2 = data[eachCol];
                // Stores the squared difference for row i with each later column j in turn, the
                // order costFit reads back.
                distMeasures[flattenedIndex] = Math.pow(dataPoint2 - dataPoint1, 2);
                flattenedIndex++;
            }
        }
        return distMeasures;
    }
}
