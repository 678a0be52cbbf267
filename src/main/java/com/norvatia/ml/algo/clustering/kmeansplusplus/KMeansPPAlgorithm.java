/*
 * Clusters numeric rows, given as comma-separated strings or a matrix, with a k-means++ clusterer
 * and returns the clusters, each row's cluster assignment and optional quality metrics in a
 * QueryResult. The scale-based path can choose the cluster count in one of two ways before the
 * final clustering run. One is a single-pass heuristic that grows clusters from a mid-mean
 * starting point using distance statistics. The other scans k and keeps the one with the highest
 * Calinski-Harabasz index. The behaviour-based path scales each row to unit length, so rows are
 * grouped by direction rather than magnitude, and defaults k to the rank of the raw data. The
 * private helpers serve the heuristic: they find the starting centroid, seed each cluster's
 * distance statistics and recompute centroids as points join.
 */
package com.norvatia.ml.algo.clustering.kmeansplusplus;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.MinMaxScaler;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.EuclideanDistance;

/**
 * Class implementing KMeans++ algorithm.
 */
public class KMeansPPAlgorithm {

    /**
     * Number of standard deviations above a cluster's mean distance that a point may push the mean
     * to and still join that cluster, once past the initial batch.
     */
    private static final double SD_TOLERANCE = 2.0;

    /**
     * Tighter join tolerance used for the first INITIAL_BATCH_SIZE percent of points, so early
     * clusters do not absorb too much before their statistics settle.
     */
    private static final double SD_TOLERANCE_INITIAL = 1.5;

    /**
     * Divisor for the trim size in getInitialCentroid: a quarter of the sorted norms is dropped
     * from each end.
     */
    private static final int INTER_QUARTILE_RANGE = 4; // used to calculate initial Mean

    /**
     * With 53 rows, (53 * 20) / 100 truncates to 10, so rows 0 to 9 use the initial tolerance.
     */
    private static final int INITIAL_BATCH_SIZE = 20; // in percentage

    /**
     * Multipliers of a cluster's mean distance that stand in for its standard deviation when that
     * is zero; each heuristic pass uses the next entry, so the bar tightens from 2.2 down to 0.1.
     */
    private static final double[] ZERO_SD_ERROR_THRESHOLD = { 2.2, 2.0, 1.5, 1.0, 0.5, 0.4, 0.3, 0.2, 0.1 };

    /**
     * Scale based clustering using KMeans++ algorithm.
     *
     * @param data       : {@code FormatFlexibleData}
     * @param parameters : {@code KMeansPPParameters}
     * @return :{@code QueryResult}
     * @throws MLException : If clustersCount >= given population
     */
    public static QueryResult getScaleBasedCluster(FormatFlexibleData data, KMeansPPParameters parameters)
            throws MLException {

        // Delegates with the rows as strings; an empty list fails in the next overload when it
        // reads the first row.
        return getScaleBasedCluster(data.getList(), parameters);
    }

    /**
     * Scale based clustering using KMeans++ algorithm.
     *
     * @param dataList   : {@code List<String>}
     * @param parameters : {@code KMeansPPParameters}
     * @return :{@code QueryResult}
     * @throws MLException : If clustersCount >= given population
     */
    public static QueryResult getScaleBasedCluster(List<String> dataList, KMeansPPParameters parameters)
            throws MLException {

        int population = dataList.size();
        // The column count is read from the first row only; each row is later replaced by its own
        // parsed array, whatever its length.
        int features = dataList.get(0).split(",").length;
        double[][] dataMatrix = new double[population][features];

        // Converting data from String to double and storing it in 2D matrix;
        for (int eachPopulation = 0; eachPopulation < population; eachPopulation++) {
            String[] eachDataString = dataList.get(eachPopulation).split(",");
            // A field that is not a number makes Double.parseDouble throw NumberFormatException
            // before any clustering starts.
            dataMatrix[eachPopulation] = Arrays.stream(eachDataString).mapToDouble(Double::parseDouble).toArray();
        }

        // Delegates to the matrix overload, which does all the clustering.
        return getScaleBasedCluster(dataMatrix, parameters);
    }

    /**
     * Scale based clustering using KMeans++ algorithm.
     *
     * @param dataMatrix : {@code double[][]}
     * @param parameters : {@code KMeansPPParameters}
     * @return :{@code QueryResult}
     * @throws MLException : If clustersCount >= given population
     */
    public static QueryResult getScaleBasedCluster(double[][] dataMatrix, KMeansPPParameters parameters)
            throws MLException {

        int population = dataMatrix.length;
        // Column count is taken from row 0; an empty matrix throws here.
        int features = dataMatrix[0].length;
        int currentSample = 0;

        // Row arrays are stored by reference; they stay unscaled because normalization builds new
        // arrays from a copied matrix rather than writing into these rows.
        double[][] unscaledDataMatrix = new double[population][features];
        double[][] dataMatrixPerFeature = new double[features][population];
        DistanceMeasure distanceMeasure = new EuclideanDistance();

        // Store data with corresponding l2-Norm as key for finding initial mean.
        HashMap<Double, Integer> l2Norm = new HashMap<>();

        // Store unscaled data
        for (int eachPopulation = 0; eachPopulation < population; eachPopulation++) {
            unscaledDataMatrix[eachPopulation] = dataMatrix[eachPopulation];
            // Keyed by norm, so rows with equal norms overwrite each other and only the last such
            // row index is kept for the mid-mean.
            l2Norm.put(MatrixUtils.createRealVector(dataMatrix[eachPopulation]).getNorm(), eachPopulation);
        }

        // Normalize data per variable or column
        if (parameters.isNormalize()) {

            dataMatrixPerFeature = MatrixUtils.createRealMatrix(dataMatrix).transpose().getData();
            for (int eachFeature = 0; eachFeature < features; eachFeature++) {
                MinMaxScaler scalar = new MinMaxScaler(dataMatrixPerFeature[eachFeature]);
                dataMatrixPerFeature[eachFeature] = scalar.transform(dataMatrixPerFeature[eachFeature]);

            }

            dataMatrix = MatrixUtils.createRealMatrix(dataMatrixPerFeature).transpose().getData();
        }

        // Three cases: no count and no CH flag runs the distance heuristic, no count with the flag
        // runs the CH scan, and an explicit count skips both.
        if ((parameters.getClustersCount() == null) && (!parameters.isChIndexBasedOptimalK())) {
            // 68-95-99.7 rule
            ArrayList<Cluster> clusters = null;
            // Computed once and reused as the seed of every pass, even though each pass rebuilds
            // its clusters from scratch.
            double[] initialCentroid = getInitialCentroid(dataMatrix, l2Norm); // midMean is also same as first Centroid

            int clusterThreshold = 0;
            // Selects the ZERO_SD_ERROR_THRESHOLD entry for the current pass; with nine entries
            // there are at most nine passes.
            int thresholdCount = 0;

            // Repeat the clustering with the next zero-SD threshold while at most one
            // cluster is formed, until all thresholds are used.
            while (clusterThreshold <= 1) {

                clusters = new ArrayList<Cluster>();
                // The seed cluster starts with no members, so its first candidate test below uses
                // currentSample 1 and newMean equals the point's distance to the seed.
                Cluster initialCluster = new Cluster(initialCentroid);
                initialCluster.setIndex(new HashSet<Integer>());
                // Its mean distance is seeded with the distance from the seed centroid to its
                // nearest non-identical row.
                clusters.add(updateStaticstics(initialCluster, distanceMeasure, initialCentroid, dataMatrix));

                for (int eachPoint = 0; eachPoint < population; eachPoint++) {

                    double tolerance = 0.0;

                    /* * * Dynamic Tolerance * * */
                    int initialBatch = (population * INITIAL_BATCH_SIZE) / 100;
                    // The batch is recomputed per point but depends only on population, so it is
                    // the same for every point.
                    if (eachPoint < initialBatch) {
                        tolerance = SD_TOLERANCE_INITIAL;
                    } else {
                        tolerance = SD_TOLERANCE;
                    }

                    double newMean = 0.0;
                    ArrayList<Integer> possibleCluster = new ArrayList<Integer>();
                    ArrayList<Double> distances = new ArrayList<Double>();

                    int clusterCount = 0;

                    /* * * Loop for detecting candidate clusters * * */
                    for (Cluster eachCluster : clusters) {

                        newMean = 0.0;
                        // Counts the cluster's members plus the point under test, giving the
                        // denominator of the running mean.
                        currentSample = (eachCluster.getIndex() == null) ? 1 : (eachCluster.getIndex().size()) + 1;

                        // New mean == mean distance to the centroid after including the current data point.
                        newMean = (((currentSample - 1) * eachCluster.getBstatistics().getMean())
                                + distanceMeasure.compute(dataMatrix[eachPoint], eachCluster.getCentroid()))
                                / currentSample;

                        // Example of the fallback: mean 0.8 with zero deviation on the first pass
                        // gives 2.2 * 0.8 = 1.76 as the deviation used in the test.
                        double sd = (eachCluster.getBstatistics().getStandardDeviation() == 0.0)
                                ? ZERO_SD_ERROR_THRESHOLD[thresholdCount] * eachCluster.getBstatistics().getMean()
                                : eachCluster.getBstatistics().getStandardDeviation();

                        // If new mean lies below the tolerance bar to the right of current mean, the
                        // current cluster is a candidate for this data point
                        if ((newMean < (eachCluster.getBstatistics().getMean() + (tolerance * sd)))
                                || (newMean < (eachCluster.getBstatistics().getMean() - (tolerance * sd)))) {
                            // The stored value is how much the cluster's mean distance would rise;
                            // it is negative when the point lies nearer than the current mean.
                            // Example: 3 members with mean 2.0 and a new distance of 4.0 give (3 *
                            // 2.0 + 4.0) / 4 = 2.5, a rise of 0.5.
                            possibleCluster.add(clusterCount);
                            distances.add((newMean - eachCluster.getBstatistics().getMean()));
                        }

                        clusterCount++;
                    }

                    HashSet<Integer> newIndex = null;
                    Cluster cluster1 = null;
                    BasicStatistics b = null;

                    /* If current data fits any candidate cluster, add it to the nearest one and
                     * update that cluster's statistics and centroid.
                     * Otherwise form a new cluster from the current data point.
                     */

                    if (!possibleCluster.isEmpty()) {

                        if (possibleCluster.size() == 1) {
                            cluster1 = clusters.get(possibleCluster.get(0));

                        }
                        // Chooses the candidate whose mean would rise least; indexOf returns the
                        // first match, so ties go to the earlier cluster.
                        if (possibleCluster.size() > 1) {
                            // collect min
                            cluster1 = clusters.get(possibleCluster.get(distances.indexOf(Collections.min(distances))));

                        }

                        // The member set is changed in place, so the setIndex call below hands
                        // back the same set object.
                        newIndex = cluster1.getIndex();
                        newIndex.add(eachPoint);
                        currentSample = newIndex.size();
                        b = cluster1.getBstatistics();

                        // The distance is taken to the centroid before it moves, and the centroid
                        // is then rebuilt from all members including this point.
                        b.updateStatistics(distanceMeasure.compute(dataMatrix[eachPoint], cluster1.getCentroid()));
                        cluster1.setIndex(newIndex);
                        cluster1.setBstatistics(b);
                        cluster1.setCentroid(getUpdatedCentroid(newIndex, dataMatrix));

                    } else {
                        // A point that fits no cluster becomes the centroid of a new singleton,
                        // whose statistics are seeded with its distance to its nearest
                        // non-identical row.
                        cluster1 = new Cluster(dataMatrix[eachPoint]);
                        HashSet<Integer> indicies1 = new HashSet<Integer>();
                        indicies1.add(eachPoint);
                        cluster1.setIndex(indicies1);

                        clusters.add(updateStaticstics(cluster1, distanceMeasure, dataMatrix[eachPoint], dataMatrix));
                    }
                }

                // A pass that ends with two or more clusters stops the loop; otherwise the next,
                // smaller zero-deviation multiplier is tried.
                clusterThreshold = clusters.size();
                thresholdCount++;
                if (thresholdCount > (ZERO_SD_ERROR_THRESHOLD.length - 1))
                    break;
            }

            // Writes the derived count into the caller's parameters object, so reusing that object
            // later skips detection and uses this count.
            parameters.setClustersCount(clusters.size());
        }

        else if ((parameters.getClustersCount() == null) && (parameters.isChIndexBasedOptimalK())) {

            /*
             * Finding optimal value of K based on Calinski-Harabasz index.
             */

            // Check for kMax < population
            if (parameters.getkMax() >= population) {

                // Rejected before any work because the scan would try cluster counts up to kMax -
                // 1.
                throw new MLException(StatusCode.BAD_REQUEST, "kMax must be less than given population !", null);
            }

            // array to store and check index of maximum C-H index
            double[] chValues = new double[parameters.getkMax()];
            // The global mean is taken in the same space that is clustered, scaled or raw, so the
            // CH index compares like with like.
            double[] globalCentroid = null;

            List<ClusterableData> clusterableList = new ArrayList<>();

            // Calulating Actual Global Centroid
            globalCentroid = parameters.isNormalize() ? PerformanceMetrics.meanOfDataset(dataMatrix)
                    : PerformanceMetrics.meanOfDataset(unscaledDataMatrix);

            // Clusterable List
            for (int eachData = 0; eachData < population; eachData++) {
                if (parameters.isNormalize()) {
                    clusterableList.add(new ClusterableData(dataMatrix[eachData]));
                } else {
                    clusterableList.add(new ClusterableData(unscaledDataMatrix[eachData]));
                }
            }

            ClusterableData initialCentroid = new ClusterableData(globalCentroid);

            int infiniteIndex = 0;

            // starting from 2 because if we cluster dataset into 1 cluster, cluster mean ~=
            // data mean.
            for (int eachIterations = 2; eachIterations < parameters.getkMax(); eachIterations++) {

                // A fresh clusterer per candidate k, so no assignments carry over between trials.
                KMeansPlusPlusClusterer<ClusterableData> clusterer = new KMeansPlusPlusClusterer<>(eachIterations,
                        parameters.getIterations());
                List<CentroidCluster<ClusterableData>> centroidClusters = null;

                try {
                    centroidClusters = clusterer.cluster(clusterableList, initialCentroid);
                } catch (org.apache.commons.math3.exception.ConvergenceException convergenceException) {

                    // Clustering failures are wrapped as server errors, ending the whole scan.
                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Convergence problem !",
                            convergenceException);

                } catch (org.apache.commons.math3.exception.MathIllegalArgumentException miaException) {

                    throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Math insolvency !", miaException);
                }
                HashSet<Integer> index = null;
                ArrayList<Cluster> clusters = new ArrayList<Cluster>();

                for (CentroidCluster<ClusterableData> eachCluster : centroidClusters) {
                    Cluster cluster = new Cluster(eachCluster.getCenter().getPoint());
                    index = new HashSet<Integer>();

                    for (Integer eachIndex : eachCluster.getIndex()) {
                        index.add(eachIndex);
                    }

                    cluster.setIndex(index);
                    clusters.add(cluster);
                }

                // The index is computed on the same matrix that was clustered.
                double chIndex = PerformanceMetrics.getCHIndex(clusters, globalCentroid, parameters.isNormalize() ? dataMatrix : unscaledDataMatrix);

                if (Double.isInfinite(chIndex)) {

                    // An infinite index stops the scan; that k is left at 0 in chValues but still
                    // falls in the sorted range.
                    infiniteIndex = eachIterations;
                    break;

                } else {

                    // chValues is indexed by k itself, so slots 0 and 1 stay 0.
                    chValues[eachIterations] = chIndex;
                    infiniteIndex = eachIterations;
                }

            }

            // Sorts the positions 0 to infiniteIndex by their CH value, ascending, so the last one
            // holds the largest. Example: kMax 6 with CH 10, 40, 30, 20 for k = 2 to 5 gives last
            // position 3.
            int[] sortedIndices = IntStream.range(0, infiniteIndex + 1).boxed()
                    .sorted((i, j) -> Double.compare(chValues[i], chValues[j])).mapToInt(ele -> ele).toArray();

            // The floor of 2 covers slots 0 and 1 and the case where no k was tried: with kMax of
            // 2 or less the loop never runs, the range holds only 0 and k becomes 2.
            int optimalK = Math.max(2, sortedIndices[(sortedIndices.length) - 1]);

            parameters.setClustersCount(optimalK);

        }

        // Applies to every count source: explicit, heuristic or CH-derived.
        if (parameters.getClustersCount() >= population) {

            throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must be less than given population !", null);
        }

        List<ClusterableData> clusterableList = new ArrayList<>();

        // The dataset mean is passed as the clusterer's initial centroid and is the reference for
        // ordering clusters and for the metrics.
        double[] initialC = parameters.isNormalize() ? PerformanceMetrics.meanOfDataset(dataMatrix)
                : PerformanceMetrics.meanOfDataset(unscaledDataMatrix);

        for (int eachData = 0; eachData < population; eachData++) {
            if (parameters.isNormalize()) {
                clusterableList.add(new ClusterableData(dataMatrix[eachData]));
            } else {
                clusterableList.add(new ClusterableData(unscaledDataMatrix[eachData]));
            }
        }

        KMeansPlusPlusClusterer<ClusterableData> clusterer = new KMeansPlusPlusClusterer<>(
                parameters.getClustersCount(), parameters.getIterations());
        List<CentroidCluster<ClusterableData>> centroidClusters = null;

        ClusterableData initialCentroid = new ClusterableData(initialC);

        try {
            // NumberIsTooSmallException is a subclass of MathIllegalArgumentException, so it must
            // be caught first to get its own bad-request message.
            centroidClusters = clusterer.cluster(clusterableList, initialCentroid);

        } catch (org.apache.commons.math3.exception.NumberIsTooSmallException fewDistinctRows) {

            throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must not exceed the distinct rows !", fewDistinctRows);

        } catch (org.apache.commons.math3.exception.ConvergenceException convergenceException) {

            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Convergence problem !", convergenceException);

        } catch (org.apache.commons.math3.exception.MathIllegalArgumentException miaException) {

            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Math insolvency !", miaException);
        }

        ArrayList<Cluster> clusters = new ArrayList<Cluster>(centroidClusters.size());
        ArrayList<double[]> keySet = null;

        int[] indexWrtCluster = null;

        if (parameters.isOrderClustersByDistance()) {

            // One slot per row, filled below with the distance rank of the row's cluster.
            indexWrtCluster = new int[clusterer.getAssignments().length];

            // Sorting Centroids wrt distance to global centroid.
            Map<double[], Double> mapOfCentroidDistances = new HashMap<>();

            for (CentroidCluster<ClusterableData> eachCluster : centroidClusters) {
                // Each centroid's distance to the dataset mean; the centroid array itself is the
                // key, so keys are compared by reference.
                mapOfCentroidDistances.put(eachCluster.getCenter().getPoint(),
                        distanceMeasure.compute(eachCluster.getCenter().getPoint(), initialC));

                // Placeholders make the list as long as the cluster count, so set can place each
                // cluster at its rank in any order.
                clusters.add(null);

            }

            // Ascending by distance, with LinkedHashMap keeping that order; the merge function
            // only runs if the same array object appears twice.
            Map<double[], Double> sortedMap = mapOfCentroidDistances.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey,
                            Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

            keySet = new ArrayList<>(sortedMap.keySet());
        }

        HashSet<Integer> index = null;

        for (CentroidCluster<ClusterableData> eachCluster : centroidClusters) {

            double[] centroid = eachCluster.getCenter().getPoint();

            Cluster cluster = new Cluster(centroid);

            // indexOf compares arrays by reference, so the rank is found only when this is the
            // same array object stored as a key; when not ordering, the value is unused.
            int clusterIndex = (parameters.isOrderClustersByDistance()) ? keySet.indexOf(centroid) : 0;

            index = new HashSet<Integer>();

            for (Integer eachIndex : eachCluster.getIndex()) {

                index.add(eachIndex);

                if (parameters.isOrderClustersByDistance()) {
                    indexWrtCluster[eachIndex] = clusterIndex;
                }
            }

            cluster.setIndex(index);

            if (parameters.isOrderClustersByDistance()) {
                // Rank 0 is the cluster nearest the dataset mean.
                clusters.set(clusterIndex, cluster);
            } else {
                clusters.add(cluster);
            }

        }

        // Remove NULL elements if any
        clusters.removeIf(element -> element == null);

        // Identify outliers (singleton clusters)
        ArrayList<Integer> outliers = getOutliers(clusters, dataMatrix, initialC, distanceMeasure);

        // The metrics use the same space that was clustered, scaled or raw, and the same dataset
        // mean as reference.
        if (parameters.isCalculatePerformanceMetrics()) {

            PerformanceMetrics performance = null;

            if (parameters.isNormalize()) {
                performance = new PerformanceMetrics(dataMatrix, clusters, initialC,
                        parameters.getPerformanceIndicator());
            } else {
                performance = new PerformanceMetrics(unscaledDataMatrix, clusters, initialC,
                        parameters.getPerformanceIndicator());
            }

            // Row assignments come from the distance ranks when ordering is on, otherwise from the
            // clusterer's own cluster numbering.
            return new QueryResult().setCluster(clusters)
                    .setClusterIndexWrtData(parameters.isOrderClustersByDistance() ? indexWrtCluster : clusterer.getAssignments())
                    .setOutliers(outliers).setTotalIterations(clusterer.getTotalIterations())
                    .setSilhouetteScore(performance.silhouetteCoefficient)
                    .setFstatisticsPerVariable(performance.fStatistics).setChIndex(performance.calinkskiHarabaszIndex)
                    .setDbIndex(performance.daviesBouldinIndex)
                    .setConsolidatedFstatistics(performance.consolidatedFstatistics)
                    .setfCritical(performance.fCritical).setpValuePerVariable(performance.pValue)
                    .setConsolidatedpValue(performance.consolidatedPvalue)
                    .setBetweenSumOfSquares(performance.ssBetweenAllClusters)
                    .setWithinSumOfSquares(performance.ssWithinAllClusters)
                    .setDfBetwennCluster(performance.dfBetwennCluster)
                    .setDfWithinClusters(performance.dfWithCluster)
                    .setConsolidatedSSBetween(performance.consolidatedSSBetween)
                    .setConsolidatedSSWithin(performance.consolidatedSSWithin);
        }

        // Without metrics only clusters, assignments, singleton positions and the iteration count
        // are returned.
        return new QueryResult().setCluster(clusters)
                .setClusterIndexWrtData(parameters.isOrderClustersByDistance() ? indexWrtCluster : clusterer.getAssignments())
                .setOutliers(outliers).setTotalIterations(clusterer.getTotalIterations());
    }

    /**
     * Behaviour/Pattern based clustering using KMeans++ algorithm.
     *
     * @param data       : Input data in {@code FormatFlexibleData}
     * @param parameters : KMeans parameters
     * @return :{@code QueryResult}
     * @throws MLException : On convergence or math problems during clustering
     */
    public static QueryResult getBehaviourBasedCluster(FormatFlexibleData data, KMeansPPParameters parameters)
            throws MLException {

        // Parses the rows exactly as the string overload of the scale-based path does, with the
        // column count from the first row.
        List<String> dataList = data.getList();

        /*
         * Store Population and Features in local variables
         */
        int population = dataList.size();
        int features = dataList.get(0).split(",").length;

        double[][] datamatrix = new double[population][features]; // 2D-matrix for respective data
        double[][] l2NormalizedDataMatrix = new double[population][features];
        double[] l2NormOfEachData = new double[population];

        // Converting data from String to double and storing it in 2D matrix;
        for (int eachPopulation = 0; eachPopulation < population; eachPopulation++) {

            String[] eachDataString = dataList.get(eachPopulation).split(",");

            double[] eachData = Arrays.stream(eachDataString).mapToDouble(Double::parseDouble).toArray();
            datamatrix[eachPopulation] = eachData;

            // Each row is divided by its L2 norm so it has unit length: (3, 4) and (6, 8) both
            // become (0.6, 0.8) and land together.
            l2NormOfEachData[eachPopulation] = MatrixUtils.createRealVector(eachData).getNorm();

            for (int eachFeature = 0; eachFeature < features; eachFeature++) {
                // zero norm is mapped to 0 to avoid division by zero.
                l2NormalizedDataMatrix[eachPopulation][eachFeature] = (l2NormOfEachData[eachPopulation] == 0) ?
                        0 :
                        datamatrix[eachPopulation][eachFeature] / l2NormOfEachData[eachPopulation];
            }
        }

        List<ClusterableData> clusterableList = new ArrayList<>();

        for (int eachData = 0; eachData < population; eachData++) {

            clusterableList.add(new ClusterableData(l2NormalizedDataMatrix[eachData]));
        }

        RealMatrix matrix = MatrixUtils.createRealMatrix(datamatrix);
        // The decomposition runs on the raw rows, not the unit-length ones, so k follows the rank
        // of the original table.
        SingularValueDecomposition svd = new SingularValueDecomposition(matrix);

        // If clustersCount parameter is null set cluster k value as equal to rank of
        // input data table
        int clusterCount = (parameters.getClustersCount() == null) ? svd.getRank() : parameters.getClustersCount();

        // Example of the default k: 100 rows whose third column is the sum of the first two have
        // rank 2, so k is 2. This clusterer is built with the count alone, not the configured
        // iteration count.
        KMeansPlusPlusClusterer<ClusterableData> clusterer = new KMeansPlusPlusClusterer<>(clusterCount);
        List<CentroidCluster<ClusterableData>> centroidClusters = null;

        // Mean of the unit-length rows, used as initial centroid and metrics reference; it need
        // not have unit length itself.
        double[] initialC = PerformanceMetrics.meanOfDataset(l2NormalizedDataMatrix);

        ClusterableData initialCentroid = new ClusterableData(initialC);
        try {
            centroidClusters = clusterer.cluster(clusterableList, initialCentroid);

        } catch (org.apache.commons.math3.exception.NumberIsTooSmallException fewDistinctRows) {

            throw new MLException(StatusCode.BAD_REQUEST, "clustersCount must not exceed the distinct rows !", fewDistinctRows);

        } catch (org.apache.commons.math3.exception.ConvergenceException convergenceException) {

            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Convergence problem !", convergenceException);

        } catch (org.apache.commons.math3.exception.MathIllegalArgumentException miaException) {

            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Math insolvency !", miaException);
        }

        HashSet<Integer> index = null;
        ArrayList<Cluster> clusters = new ArrayList<Cluster>();

        for (CentroidCluster<ClusterableData> eachCluster : centroidClusters) {
            Cluster cluster = new Cluster(eachCluster.getCenter().getPoint());
            index = new HashSet<Integer>();

            for (Integer eachIndex : eachCluster.getIndex()) {
                index.add(eachIndex);
            }

            cluster.setIndex(index);
            clusters.add(cluster);
        }

        /*
         * Calculate all performance indicators
         */
        PerformanceMetrics performance = new PerformanceMetrics(l2NormalizedDataMatrix, clusters, initialC,
                parameters.getPerformanceIndicator());

        // Metrics are always computed here, on the unit-length rows; unlike the scale-based path,
        // no singleton positions or iteration count are set.
        return new QueryResult().setCluster(clusters).setClusterIndexWrtData(clusterer.getAssignments())
                .setSilhouetteScore(performance.silhouetteCoefficient)
                .setFstatisticsPerVariable(performance.fStatistics).setChIndex(performance.calinkskiHarabaszIndex)
                .setDbIndex(performance.daviesBouldinIndex)
                .setConsolidatedFstatistics(performance.consolidatedFstatistics).setfCritical(performance.fCritical);

    }

    // calculate initial centroid using mid mean algo
    private static double[] getInitialCentroid(double[][] datamatrix, HashMap<Double, Integer> l2Norm) {
        // Mid-mean: rows sorted by norm, a quarter trimmed from each end, the rest averaged.
        int features = datamatrix[0].length;
        TreeMap<Double, Integer> map = new TreeMap<>(l2Norm);

        ArrayList<Integer> midIndicies = new ArrayList<>();
        // Example: 10 distinct norms give a trim of 2, keeping sorted positions 2 through 8, so 7
        // rows are averaged. With fewer than 4 distinct norms the trim is 0 and all rows are kept.
        int midMeanRange = map.size() / INTER_QUARTILE_RANGE;
        int count = 0;
        double[] initialCentroid = new double[features];

        for (Double key : map.keySet()) {
            // The upper bound is inclusive, so the kept range is never empty for a non-empty map
            // and the division below has a non-zero count.
            if ((count >= midMeanRange) && (count <= (map.size() - (midMeanRange)))) {
                midIndicies.add(map.get(key));
            }

            count++;
        }

        for (Integer eachIndex : midIndicies) {
            for (int eachFeature = 0; eachFeature < features; eachFeature++) {
                initialCentroid[eachFeature] += datamatrix[eachIndex][eachFeature];
            }
        }

        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
            initialCentroid[eachFeature] /= midIndicies.size();
        }

        return initialCentroid;
    }

    /**
     * Get the list of outliers or singleton clusters.
     *
     * @param clusters  : {@code ArrayList<Cluster>}
     * @param dataMatrix : {@code double[][]}
     * @param midMean  : {@code double[]}
     * @param distanceMeasure : {@code DistanceMeasure}
     * @return : positions of the singleton clusters in {@code clusters}
     */
    public static ArrayList<Integer> getOutliers(ArrayList<Cluster> clusters, double[][] dataMatrix, double[] midMean,
            DistanceMeasure distanceMeasure) throws DimensionMismatchException, MLException {

        // Returns positions within the clusters list, not row indices.
        ArrayList<Integer> outliers = new ArrayList<Integer>();

        int clusterCount = 0;

        for (Cluster eachCluster : clusters) {

            // A cluster with exactly one member counts as an outlier.
            if (eachCluster.getIndex().size() == 1) {
                outliers.add(clusterCount);
            }

            clusterCount++;
        }

        return outliers;
    }

    // update cluster centroid according to latest data point
    private static double[] getUpdatedCentroid(HashSet<Integer> indices, double[][] dataMatrix) {

        // Plain mean of the member rows, rebuilt from all members on every call rather than
        // updated incrementally.
        double[] sum = new double[dataMatrix[0].length];

        for (Integer forEachIndex : indices) {
            for (int eachFeature = 0; eachFeature < sum.length; eachFeature++) {

                sum[eachFeature] += dataMatrix[forEachIndex][eachFeature];
            }

        }

        for (int eachFeature = 0; eachFeature < sum.length; eachFeature++) {
            sum[eachFeature] /= indices.size();
        }

        return sum;
    }

    // initialise basic stats of distances from the minimum distance to the given centroid
    private static Cluster updateStaticstics(Cluster cluster, DistanceMeasure distanceMeasure, double[] initialCentroid,
            double[][] data) throws MLException {

        // The seed value is the distance from the centroid to its nearest row that is neither
        // identical to it nor at zero distance.
        double minDistance = getDistance(data, initialCentroid, distanceMeasure);
        // A one-value sample; when it reports zero standard deviation, the candidate test falls
        // back to ZERO_SD_ERROR_THRESHOLD.
        BasicStatistics bStatistics = new BasicStatistics(new double[] { minDistance });

        cluster.setBstatistics(bStatistics);

        return cluster;
    }

    // minimum distance from the given point to any other row of the matrix
    private static double getDistance(double[][] matrix, double[] data, DistanceMeasure distanceMeasure) {

        double[] distance = new double[matrix.length];
        // If every row equals the point or lies at zero distance from it, no distance beats this
        // start value and Double.MAX_VALUE is returned.
        double minDistance = Double.MAX_VALUE;

        /*
         * Calculate distance to each row.
         */
        for (int eachData = 0; eachData < matrix.length; eachData++) {

            // Identical points are skipped so that the minimum is not zero
            if (Arrays.equals(data, matrix[eachData])) {

                // Equal arrays are marked with the start value, so they can never become the
                // minimum.
                distance[eachData] = Double.MAX_VALUE;

            } else
                distance[eachData] = distanceMeasure.compute(matrix[eachData], data);

            // The zero check also drops rows that differ from the point yet lie at zero distance
            // under the measure.
            if ((distance[eachData] < minDistance) && (distance[eachData] != 0.0)) {

                minDistance = distance[eachData];
            }
        }

        // return minimum distance
        return minDistance;

    }
}
