/*
 * Clusters rows that mix numeric and categorical columns with a k-prototypes scheme: rows are
 * split into a numeric matrix and a string matrix, and the distance between a row and a prototype
 * is Euclidean distance plus a weighted share of differing categories. The public entry points
 * check the parameters and compute a mean column standard deviation. They may min-max scale the
 * numeric columns in place and compute the centre of all data, then pick the cluster count by a
 * density-driven scan, by a search over k that stops when cost stops falling, or from the given
 * parameter. A loop that assigns rows and updates centroids then runs with that count, and metrics
 * are computed before the centroids are scaled back. Helpers pass results through instance fields
 * (updatedCentroid's outputs, assignments, finalIteration), so each call must be read before the
 * next one overwrites it.
 */
package com.norvatia.ml.algo.clustering.kprototypes;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.timeseries.utils.MinMaxScaler;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.math3.random.JDKRandomGenerator;
import org.apache.commons.math3.random.RandomGenerator;

/**
 * Every run of getClusters overwrites the per-run fields below, and the helper methods read them,
 * so the public getClusters must set them before any protected helper is used.
 */
public class KPrototypes {

	/**
	 * DENSITY_BASED also forces normalization, and it is required when neither a cluster count nor
	 * the k search is configured.
	 */
	public enum InitializationMethod{
		/**
		 * Used to initialize cluster centers rather than using random dataMatrix indexes as starting centers
		 */
		KMEANS_PLUS_PLUS,

		/**
		 * Orders the data points by a density based probability and uses them as starting centers.
		 */
		DENSITY_BASED
	}

	/**
	 * Multiplier on a cluster's distance standard deviation that widens the acceptance bound in
	 * the density-driven scan once the initial batch is past.
	 */
	private static final double SD_TOLERANCE = 2.0;

	/**
	 * Narrower multiplier used for the first rows of the scan, so early clusters accept fewer
	 * points.
	 */
	private static final double SD_TOLERANCE_INITIAL = 1.5;

	/**
	 * Substitute standard deviation, as a fraction of the cluster mean, when a cluster's distance
	 * statistics have zero spread; a mean of 0.4 gives 0.12.
	 */
	private static final double ZERO_SD_ERROR = 0.3;
	
	/**
	 * Percentage of the population scanned with the initial tolerance; with 50 rows, integer
	 * division gives 50*20/100 = 10 rows.
	 */
	private static final int INITIAL_BATCH_SIZE = 20;

	/**
	 * Cluster index for each row, filled by assignPointsToCluster and reset to zeros before each
	 * clustering loop.
	 */
	int[] assignments = null;
	/**
	 * Number of update passes made by the last clustering loop.
	 */
	int finalIteration = 0;
	/**
	 * Holds the caller's own array, so normalization rewrites the caller's numeric values in
	 * place.
	 */
	double[][] numericDataMatrix = null;
	double[][] scaledNumericDataMatrix = null;
	String[][] categoricalDataMatrix = null;
	/**
	 * One scaler per numeric column in column order; created only when normalization is on.
	 */
	ArrayList<MinMaxScaler> minMax = null;
	/**
	 * Row indices sorted by ascending probability; set only in DENSITY_BASED mode.
	 */
	int[] initialCentroids = null;
	KPrototypeParameters parameters = null;
	/**
	 * Column means and modes over every row, used as the reference point for probability and as
	 * the first k-means++ centre.
	 */
	double[] numericCenterOfData = null;
	/**
	 * Output slots of updatedCentroid when it is not computing the centre of data; callers copy
	 * them right after the call.
	 */
	double[] updatedNumericCentroid = null;
	String[] categoricalCenterOfData = null;
	String[] updatedCategoricalCentroid = null;
	/**
	 * Weight on categorical distance when gamma is null.
	 */
	double meanOfStandardDeviation = 0.0;
	int features= 0;
	int population =0;
	int numericFeatures= 0;
	int categoricalFeatures= 0;
	double[] density = null;
	double[] probability = null;
	BasicStatistics basicStatistics = null;
	MinMaxScaler minMaxScalar = null;
	/**
	 * The first entry of each list is the centre of data, not a data row; the later entries are
	 * copies of chosen rows.
	 */
	List<double[]> kmeansPlusPlusNumericCentroids = null;
	List<String[]> kmeansPlusPlusCategoricalCentroids= null;
	private RandomGenerator random = new JDKRandomGenerator();
	
	/**
	 * This method returns the actual ml labels of each given data
	 * based on k-prototypes algorithm, without changing the order of data.
	 * @param data the data to be clustered
	 * @param parameters the model parameters
	 */
	public QueryResult getClusters(FormatFlexibleData data, KPrototypeParameters parameters) throws MLException {

		// Each element is one comma-separated row; the index arrays in the parameters select which
		// split fields are numeric and which are categorical.
		List<String> dataList = data.getList();
		int initialPopulation = dataList.size();
		double[][] initialNumericDataMatrix = new double[initialPopulation][(parameters.getNumericalIndices()).length];
		String[][] initialCategoricalDataMatrix = new String[initialPopulation][(parameters.getCategoricalIndices()).length];

		int numericIndexLength = parameters.getNumericalIndices().length;
		int categoricalIndexLength = parameters.getCategoricalIndices().length;
		int[] numericIndices = parameters.getNumericalIndices();
		int[] catgoricalIndices= parameters.getCategoricalIndices();

		for(int eachData = 0; eachData < initialPopulation; eachData++){
			// String.split drops trailing empty fields, so an index that points past the last
			// non-empty field throws an index error; a non-numeric numeric field throws
			// NumberFormatException.
			String[] eachRowData = dataList.get(eachData).split(",");
			double[] numericValues = new double[numericIndexLength];
			String[] categoricalValues = new String[categoricalIndexLength];

			for(int i = 0; i < numericIndexLength; i++){
				numericValues[i] = Double.parseDouble(eachRowData[numericIndices[i]]);
			}

			for(int i = 0; i < categoricalIndexLength; i++){
				categoricalValues[i]= eachRowData[catgoricalIndices[i]];
			}

			initialNumericDataMatrix[eachData] = numericValues;
			initialCategoricalDataMatrix[eachData] = categoricalValues;
		}

		return getClusters(initialNumericDataMatrix, initialCategoricalDataMatrix, parameters);
	}

	/**
	 * This method returns the KPrototypes
	 * based on input parameters.
	 * @param parameters the model parameters
	 */
	public QueryResult getClusters(double[][] numericDataMatrix, String[][] categoricalDataMatrix, KPrototypeParameters parameters) throws MLException{

		// Row 0 is read before any check, so both matrices need at least one row.
		int totalNumericFeatures = numericDataMatrix[0].length;
		int totalCategoricalFeatures = categoricalDataMatrix[0].length;

        if(numericDataMatrix.length != categoricalDataMatrix.length)
            throw new MLException(StatusCode.BAD_REQUEST, "Numeric dataMatrix and categorical dataMatrix should be of same length ! ", null);

		ArrayList<MixedCluster> clusters = new ArrayList<>();
		ArrayList<String[]> listOfCategoricalCentroids= new ArrayList<>();
		ArrayList<double[]> listOfNumericalCentroids = new ArrayList<>();

		features = totalNumericFeatures+totalCategoricalFeatures;
		population= numericDataMatrix.length;
		this.parameters= parameters;
		
		// A given gamma must lie in [0.1, 2.0]; a null gamma makes meanOfStandardDeviation the
		// categorical weight.
		if(parameters.getGamma()!=null && parameters.getGamma() > 2.0)
			throw new MLException(StatusCode.BAD_REQUEST, "Gamma value can't be greater than 2! Acceptable range : (0.1 to 2.0)", null);

		if(parameters.getGamma()!=null && parameters.getGamma() < 0.1)
			throw new MLException(StatusCode.BAD_REQUEST, "Gamma value can't be lesser than 0.1! Acceptable range : (0.1 to 2.0)", null);
		
		// kMax is bounded by the population only when the k search is going to run.
		if(parameters.getClustersCount() == null && parameters.isChIndexBasedOptimalK() && parameters.getkMax() > population)
			throw new MLException(StatusCode.BAD_REQUEST, "kMax must be less than given population !", null);
		
		// This writes into the caller's parameters: density distances divide by the ranges kept in
		// minMax, which exists only when normalizing.
		if(parameters.getInitializationMethod() == InitializationMethod.DENSITY_BASED)
			parameters.setNormalize(true);
		
		if(parameters.isNormalize())
			minMax= new ArrayList<>();
		
		// Averages standard deviations over non-constant columns of the raw data; SDs 2 and 4 plus
		// a constant column give (2+4)/2 = 3. If every column is constant, count is 0 and the
		// result is NaN.
		double[][] transposedNumericMatrix= MatrixUtils.transpose(numericDataMatrix);
		int count= 0;
		for(int eachNumericIndex= 0; eachNumericIndex < totalNumericFeatures; eachNumericIndex++) {
			double[] series = transposedNumericMatrix[eachNumericIndex];
			this.basicStatistics= new BasicStatistics(series);
			if(basicStatistics.getVariance() !=0) {
				meanOfStandardDeviation += basicStatistics.getStandardDeviation();
				count++;
			}
		}
		meanOfStandardDeviation/= count;

		this.numericDataMatrix = numericDataMatrix;
		this.categoricalDataMatrix = categoricalDataMatrix;
		numericFeatures= this.numericDataMatrix[0].length;
		categoricalFeatures= this.categoricalDataMatrix[0].length;


		// Each column is scaled by a scaler fitted on that column, the scaled values are written
		// back row by row, and the scaler is kept so centroids can be mapped back later.
		if (parameters.isNormalize()) {
			double[][] transposedMatrix = MatrixUtils.transpose(this.numericDataMatrix);
			for (int eachIndex = 0; eachIndex < numericFeatures; eachIndex++) {
				double[] series = transposedMatrix[eachIndex];

				if (parameters.isNormalize()) {
					this.minMaxScalar = new MinMaxScaler(series);
					double[] scaledSeries = minMaxScalar.transform(series);

					for(int eachData= 0; eachData < population; eachData++)
						this.numericDataMatrix[eachData][eachIndex]= scaledSeries[eachData];

					minMax.add(minMaxScalar);
				}
			}
		}

		// The full index set lets updatedCentroid compute the centre of data, which density
		// probabilities and k-means++ both need, so it must come before them.
		HashSet<Integer> indices = new HashSet<>();
		for (int eachData = 0; eachData < population; eachData++) {
			indices.add(eachData);
		}

		updatedCentroid(indices, parameters, true);

		// Density is scored for every row; the sort is ascending, so initialCentroids[0] is the
		// row with the lowest probability.
		if (parameters.getInitializationMethod() == InitializationMethod.DENSITY_BASED) {
			density = new double[population];
			probability = new double[population];
			for (Integer eachIndex : indices)
				calculateDensityAndProbability(eachIndex);

			this.initialCentroids= IntStream.range(0,probability.length).
			boxed().sorted((i,j) ->Double.compare(probability[i], probability[j])).mapToInt(ele -> ele).toArray();
			
		}

		// when implicit approach is used to identify number of cluster
		if(parameters.getClustersCount() == null && !parameters.isChIndexBasedOptimalK()) {
			
			// The scan seeds its first cluster from initialCentroids, which only density mode
			// fills.
			if(parameters.getInitializationMethod() != InitializationMethod.DENSITY_BASED) {
				throw new MLException(StatusCode.BAD_REQUEST, "DENSITY_BASED initialization method has to be selected !", null);
			}

			// The seed cluster starts with no members; its statistics begin as a single value, its
			// seed's nearest distance to a different row.
			int initialIndex= this.initialCentroids[0];
			MixedCluster initialCluster= new MixedCluster(this.numericDataMatrix[initialIndex], this.categoricalDataMatrix[initialIndex]);
			initialCluster.setIndices(new HashSet<Integer>());
			clusters.add(updateStaticstics(initialCluster, this.numericDataMatrix[initialIndex], 
					this.categoricalDataMatrix[initialIndex], parameters.getGamma()));

			int currentSample = 0;
			// Rows are scanned in data order, and each one joins an existing cluster or opens a
			// new one.
			for (int eachPoint = 0; eachPoint < population; eachPoint++) {

				double tolerance= 0.0;

				int initialBatch= (population * KPrototypes.INITIAL_BATCH_SIZE)/100;

				if(eachPoint < initialBatch) {
					tolerance =  KPrototypes.SD_TOLERANCE_INITIAL;
				}else {
					tolerance =  KPrototypes.SD_TOLERANCE;
				}
				
				double newMean = 0.0;
				ArrayList<Integer> possibleCluster = new ArrayList<>();
				ArrayList<Double> distances = new ArrayList<>();
				int clusterCount= 0;
				for(MixedCluster eachCluster: clusters) {
					newMean = 0.0;
					// n counts the cluster as if this row had joined; for a cluster without an
					// index set, n is 1.
					currentSample= (eachCluster.getIndices() == null) ? 1 : (eachCluster.getIndices().size() + 1);
					// Running mean of member distances if this row joined: 3 members, mean 0.5 and
					// distance 0.9 give (3*0.5+0.9)/4 = 0.6.
					newMean = (((currentSample - 1) * eachCluster.getBstatistics().getMean()) + 
							getPrototypeDistance(this.numericDataMatrix[eachPoint],this.categoricalDataMatrix[eachPoint], 
									eachCluster.getNumericCentroid(), eachCluster.getCategoricalCentroid(), 
									meanOfStandardDeviation, parameters.getGamma()))/currentSample;

					// A cluster with one recorded distance has zero spread, so ZERO_SD_ERROR times
					// its mean is used instead.
					double sd= (eachCluster.getBstatistics().getStandardDeviation() == 0.0) ? 
							KPrototypes.ZERO_SD_ERROR * eachCluster.getBstatistics().getMean(): eachCluster.getBstatistics().getStandardDeviation();
					// With mean 0.5, sd 0.2 and tolerance 2.0 the upper bound is 0.9, so 0.6 makes
					// the cluster a candidate; the increase over the current mean is stored for
					// ranking.
					if (newMean < tolerance * sd + eachCluster.getBstatistics().getMean() ||
							newMean < eachCluster.getBstatistics().getMean() - tolerance * sd) {
						possibleCluster.add(clusterCount);
						distances.add(newMean- eachCluster.getBstatistics().getMean());
					}
					clusterCount++;
				}

				HashSet<Integer> newIndex= null;
				MixedCluster cluster= null;
				BasicStatistics b= null;

				if(!possibleCluster.isEmpty()) {

					if(possibleCluster.size() == 1)
						cluster= clusters.get(possibleCluster.get(0));

					// The candidate whose mean would rise least wins; ties go to the earliest
					// cluster, because indexOf returns the first match.
					if(possibleCluster.size() > 1)
						cluster= clusters.get(possibleCluster.get(distances.indexOf(Collections.min(distances))));

					newIndex= cluster.getIndices();	
					newIndex.add(eachPoint);
					currentSample= newIndex.size();
					b = cluster.getBstatistics();

					// The distance added to the statistics is the range-scaled density distance,
					// not the prototype distance used in the acceptance test.
					b.updateStatistics(getDensityBasedDistance(this.numericDataMatrix[eachPoint], cluster.getNumericCentroid(),
							this.categoricalDataMatrix[eachPoint],cluster.getCategoricalCentroid(), minMax));

					cluster.setIndices(newIndex);
					cluster.setBstatistics(b);

					// The centroid is rebuilt from all members, so it moves after every accepted
					// row.
					updatedCentroid(newIndex, parameters, false);
					cluster.setNumericCentroid(updatedNumericCentroid);
					cluster.setCategoricalCentroid(updatedCategoricalCentroid);

				}else {
					// A row that fits no cluster opens its own, seeded at the row and holding it
					// as its only member.
					cluster= new MixedCluster(this.numericDataMatrix[eachPoint], this.categoricalDataMatrix[eachPoint]);
					HashSet<Integer> indicies = new HashSet<>();
					indicies.add(eachPoint);
					cluster.setIndices(indicies);
					clusters.add(updateStaticstics(cluster, this.numericDataMatrix[eachPoint], this.categoricalDataMatrix[eachPoint], parameters.getGamma()));
				}
			}
			// Storing the count makes the final clustering below use the number of clusters this
			// scan found.
			parameters.setClustersCount(clusters.size());
		}

		// when CH index based approach is used to identify optimal number of cluster
		if (parameters.getClustersCount() ==null && parameters.isChIndexBasedOptimalK()) {

			ArrayList<Double> chValues = new ArrayList<>();
			double minValue = Double.MAX_VALUE;
			int minIndex = 0;
			double cost;

			if(parameters.getInitializationMethod() == InitializationMethod.KMEANS_PLUS_PLUS) {
				// Centres are chosen once for kMax; each trial k uses the first k of them.
				chooseInitialCenters(this.numericCenterOfData, this.categoricalCenterOfData, parameters.getkMax());
			}

			for (int eachIterations = 0; eachIterations <= parameters.getkMax() - 2; eachIterations++) {
				clusters = new ArrayList<>();
				for (int eachCluster = 0; eachCluster < eachIterations + 2; eachCluster++) {

					MixedCluster initialCluster= null;
					
					if(parameters.getInitializationMethod() == InitializationMethod.KMEANS_PLUS_PLUS) {
						
						initialCluster= new MixedCluster(kmeansPlusPlusNumericCentroids.get(eachCluster), kmeansPlusPlusCategoricalCentroids.get(eachCluster));
						
						// These lists are not cleared between trials, so they gather every seed
						// used so far; they only serve to avoid reusing a row when an empty
						// cluster is replaced.
						listOfNumericalCentroids.add(this.kmeansPlusPlusNumericCentroids.get(eachCluster));
						listOfCategoricalCentroids.add(this.kmeansPlusPlusCategoricalCentroids.get(eachCluster));
					}
					else {
						initialCluster= new MixedCluster(this.numericDataMatrix[this.initialCentroids[eachCluster]], this.categoricalDataMatrix[this.initialCentroids[eachCluster]]);
						
						listOfNumericalCentroids.add(this.numericDataMatrix[this.initialCentroids[eachCluster]]);
						listOfCategoricalCentroids.add(this.categoricalDataMatrix[this.initialCentroids[eachCluster]]);
					}
					initialCluster.setIndices(new HashSet<>());

					clusters.add(initialCluster);
				}

				// A fresh zero array makes the change count of the first assignment start from
				// cluster 0 for every row.
				this.assignments = new int[population]; 
				clusters = getClusters(clusters, population, parameters, this.numericDataMatrix, this.categoricalDataMatrix, 
						listOfNumericalCentroids, listOfCategoricalCentroids, eachIterations + 2);
				cost = getCost(clusters, parameters.getGamma());

				if (Double.isInfinite(cost))
					break;
				else {
					chValues.add(cost);
					
					if (cost < minValue) {
						minValue = cost;
						minIndex = eachIterations + 2;
					} else
						break;
				}
			}
			int optimalK = minIndex;
			parameters.setClustersCount(optimalK);
		}
		
		// now when approach is already identified, we need to just start
		// with hard clustering with predetermined number of clusters 
		
		clusters = new ArrayList<>();
		
		// k-means++ centres are chosen here only if the k search has not already chosen them.
		if(parameters.getInitializationMethod() == InitializationMethod.KMEANS_PLUS_PLUS && 
				this.kmeansPlusPlusNumericCentroids == null && this.kmeansPlusPlusCategoricalCentroids== null) {
			chooseInitialCenters(this.numericCenterOfData,this.categoricalCenterOfData, parameters.getClustersCount());
		}

		for (int eachCluster = 0; eachCluster < parameters.getClustersCount(); eachCluster++) {
			
			MixedCluster initialCluster= null;

			if(parameters.getInitializationMethod() == InitializationMethod.KMEANS_PLUS_PLUS) {

				initialCluster= new MixedCluster(this.kmeansPlusPlusNumericCentroids.get(eachCluster), this.kmeansPlusPlusCategoricalCentroids.get(eachCluster));
				
				listOfNumericalCentroids.add(this.kmeansPlusPlusNumericCentroids.get(eachCluster));
				listOfCategoricalCentroids.add(this.kmeansPlusPlusCategoricalCentroids.get(eachCluster));
			}else {
				initialCluster= new MixedCluster(this.numericDataMatrix[this.initialCentroids[eachCluster]],this.categoricalDataMatrix[this.initialCentroids[eachCluster]]);
				
				listOfNumericalCentroids.add(this.numericDataMatrix[this.initialCentroids[eachCluster]]);
				listOfCategoricalCentroids.add(this.categoricalDataMatrix[this.initialCentroids[eachCluster]]);
			}
			
			initialCluster.setIndices(new HashSet<>());
			clusters.add(initialCluster);
		}

		this.assignments= new int[population]; 
		clusters = getClusters(clusters, population, parameters, this.numericDataMatrix, this.categoricalDataMatrix, 
				listOfNumericalCentroids,listOfCategoricalCentroids,parameters.getClustersCount());

		// Metrics are computed on the scaled data, before the centroids are converted back.
		PerformanceMetrics performanceIndicators= new PerformanceMetrics(clusters,this.numericDataMatrix, this.categoricalDataMatrix, 
				this.numericCenterOfData,parameters);
		
		// Converts centroids back to the original units, writing into each cluster's centroid
		// array.
		clusters = parameters.isNormalize() ? getNonNormalizedCentroids(clusters, minMax, parameters) : clusters;

		return new QueryResult().setCluster(clusters).setClusterIndexWrtData(this.assignments).setTotalIterations(finalIteration)
				.setSilhouetteScore(performanceIndicators.getSilhouetteCoefficient())
				.setChIndex(performanceIndicators.getCalinkskiHarabaszIndex())
				.setDbIndex(performanceIndicators.getDaviesBouldinIndex())
				.setPurity(performanceIndicators.getPurity())
				.setPurityPercentagePercluster(performanceIndicators.getPurityPercentagePerCluster());
	}

	/**
	 * For each row, the nearest centroid by prototype distance wins, with ties going to the lower
	 * index because of the strict comparison. The row is appended to that cluster's index set, so
	 * the sets must be empty on entry. The result counts rows whose new index differs from the
	 * previous one in the assignment array.
	 */
	protected int assignPointsToCluster(ArrayList<MixedCluster> clusters, int[] assignment, Double gamma) {
		
		int alterations = 0;

		for (int eachPoint = 0; eachPoint < population; eachPoint++) {

			double min = Double.MAX_VALUE;
			int minIndex = 0;
			int index = 0;

			for (MixedCluster eachCluster : clusters) {
				
				double distance = getPrototypeDistance(this.numericDataMatrix[eachPoint], 
						this.categoricalDataMatrix[eachPoint], eachCluster.getNumericCentroid(), 
						eachCluster.getCategoricalCentroid(), meanOfStandardDeviation, gamma);

				if (distance < min) {
					min = distance;
					minIndex = index;
				}
				index++;
			}

			// The old value is compared before being overwritten; this count is what lets the
			// clustering loop detect convergence.
			if (minIndex != assignment[eachPoint])
				alterations++;

			MixedCluster categoricalCluster = clusters.get(minIndex);
			categoricalCluster.getIndices().add(eachPoint);
			assignment[eachPoint] = minIndex;
		}

		return alterations;
	}

	/**
	 * Computes the per-column mean of the numeric values and the per-column mode of the categories
	 * over the given rows. The flag chooses which pair of fields receives the result. The set must
	 * be non-empty: an empty set gives NaN means, and with categorical columns the missing count
	 * map makes the mode lookup fail.
	 */
	protected void updatedCentroid(HashSet<Integer> indices, KPrototypeParameters parameters, boolean calculateCenterOfData) {

		double[] numericCentroid= new double[this.numericFeatures];
		String[] categoricalCentroid= new String[this.categoricalFeatures];

		double[] numericSum= new double[this.numericFeatures];
		Map<Integer, Map<String, Integer>> categoricalValueCounts = new HashMap<>();

		for (int index : indices) { 
			for(int eachIndex= 0; eachIndex < this.numericFeatures; eachIndex++) {
				numericSum[eachIndex]+= this.numericDataMatrix[index][eachIndex];
			}

			for(int eachCategoricalIndex= 0; eachCategoricalIndex < this.categoricalFeatures; eachCategoricalIndex++) {
				String value =this.categoricalDataMatrix[index][eachCategoricalIndex];
				Map<String, Integer> valueCounts = categoricalValueCounts.computeIfAbsent(eachCategoricalIndex, k -> new HashMap<>());
				valueCounts.put(value, valueCounts.getOrDefault(value, 0)+1);
			}
		}

		for(int i=0; i<numericSum.length; i++) {
			numericCentroid[i]= numericSum[i]/indices.size();
		}

		for(int eachCategoricalIndex= 0; eachCategoricalIndex < this.categoricalFeatures; eachCategoricalIndex++) {
			Map<String, Integer> valueCounts = categoricalValueCounts.get(eachCategoricalIndex);
			// Collections.max keeps the first maximal entry it meets, so a tie between modes is
			// settled by HashMap iteration order.
			String modeValue = Collections.max(valueCounts.entrySet(), Map.Entry.comparingByValue()).getKey();
			categoricalCentroid[eachCategoricalIndex]= modeValue; 
		}

		if (calculateCenterOfData) {
			this.numericCenterOfData = numericCentroid;
			this.categoricalCenterOfData = categoricalCentroid;
		} else {
			this.updatedNumericCentroid = numericCentroid;
			this.updatedCategoricalCentroid= categoricalCentroid;
		}
	}

	private MixedCluster updateStaticstics(MixedCluster cluster, double[] initialNumericCentroid, String[] initialCategoricalCentroid, Double gamma) throws MLException {
		// Seeds a cluster's distance statistics with one value, its seed's nearest distance to a
		// different row, so the mean starts there and the spread starts at zero.
		double minDistance= getDistance(initialNumericCentroid, initialCategoricalCentroid, gamma);

		BasicStatistics bStatistics = new BasicStatistics(new double[]{minDistance});
		cluster.setBstatistics(bStatistics);

		return cluster;
	}

	/**
	 * Rows identical to the given point are given MAX_VALUE. Distances of exactly 0 or 1.0 are
	 * also passed over, and if every row is passed over the result is MAX_VALUE.
	 */
	private double getDistance(double[] numericalData, String[] categoricalData, Double gamma) {

		double[] distance = new double[this.population];
		double minDistance = Double.MAX_VALUE;

		for (int eachData = 0; eachData < this.population; eachData++) {

			if ( Arrays.equals(categoricalData, this.categoricalDataMatrix[eachData]) && 
					Arrays.equals(numericalData, this.numericDataMatrix[eachData])) {
				distance[eachData] = Double.MAX_VALUE;
			} else {
				distance[eachData] = getPrototypeDistance(this.numericDataMatrix[eachData], this.categoricalDataMatrix[eachData], 
						numericalData, categoricalData, meanOfStandardDeviation, gamma);
			}

			if (distance[eachData] < minDistance && distance[eachData] != 1.0 && distance[eachData] != 0)
				minDistance = distance[eachData];
		}
		return minDistance;
	}

	/**
	 * Euclidean distance plus a weighted fraction of differing categories, with gamma as the
	 * weight when set. A numeric distance of 0.3, one of four categories differing and gamma 0.8
	 * give 0.3 + 0.8*0.25 = 0.5.
	 */
	protected static double getPrototypeDistance(double[] numericData, String[] categoricalData, double[]numericCentroid, 
			String[] categoricalCentroid, double meanOfStandardDeviation, Double gamma) {

		double numericalDistance = getNumericalDistance(numericData, numericCentroid);
		double categoricalDistance = getCategoricalDistance(categoricalData, categoricalCentroid);

		if(gamma != null)
			return numericalDistance + (gamma * categoricalDistance);

		return numericalDistance + (meanOfStandardDeviation * categoricalDistance);
	}

	/**
	 * euclidian distance
	 */
	protected static double getNumericalDistance(double[] dataPoint, double[] centroid) {
		// The loop runs over dataPoint's length, so the centroid needs at least as many entries.
		double sumOfSquares = 0.0;
		for (int i = 0; i < dataPoint.length; i++) {
			double dp= dataPoint[i]- centroid[i];
			sumOfSquares+=  dp * dp;
		}
		return Math.sqrt(sumOfSquares);
	}

	/**
	 * fraction of categorical attributes differing between data point and cluster prototype
	 */
	protected static double getCategoricalDistance(String[] dataPoint, String[] centroid) {
		// With no categorical columns this divides 0 by 0 and yields NaN; a null category in
		// dataPoint throws.
		int mismatchCount = 0;
		for (int index = 0; index < dataPoint.length; index++) {
			if (!dataPoint[index].equals(centroid[index])) {
				mismatchCount++;
			}
		}
		return (double) mismatchCount / dataPoint.length;
	}

	/**
	 * Applies the inverse of min-max scaling per column, value*(max-min)+min, so min 10, max 30
	 * and 0.25 give 15, then rounds with the two-decimal helper. A constant column gets its max,
	 * which equals its min.
	 */
	protected ArrayList<MixedCluster> getNonNormalizedCentroids(ArrayList<MixedCluster> clusters, ArrayList<MinMaxScaler> minMax, KPrototypeParameters parameters){
		for (MixedCluster eachCluster : clusters) {
			double[] numericCentroid= eachCluster.getNumericCentroid();
			int count= 0;
			MinMaxScaler scaler= minMax.get(count);
			for(int numericIndex= 0; numericIndex < numericFeatures; numericIndex++) {
				double range = scaler.getMax()-scaler.getMin();
				if(range == 0.0)
					numericCentroid[numericIndex]= scaler.getMax();
				else {
					double normalizedValue= (numericCentroid[numericIndex]*range)+scaler.getMin();
					numericCentroid[numericIndex]= MathUtils.twoDecimalFormat(normalizedValue);
				}

				count++;

				// The bound check stops the read past the last scaler after the final column.
				if(count < minMax.size())
					scaler= minMax.get(count);
			}

			eachCluster.setNumericCentroid(numericCentroid);
		}

		return clusters;
	}

	/**
	 * Sums |difference|/range over numeric columns, taking 0 when the range is 0, and adds 1 for
	 * each differing category. A difference of 0.2 over range 2 plus two mismatches gives 2.1.
	 * Needs one scaler per numeric column, in order.
	 */
	protected static double getDensityBasedDistance(double dataPointI[], double[] dataPointJ, String[] categoricalDataPointI, 
			String[] categoricalDataPointJ, ArrayList<MinMaxScaler> minMaxNumerical) {

		double numericalDistance = 0.0;
		double categoricalDistance = 0.0;

		int count= 0;
		for (int index = 0; index < dataPointI.length; index++) {
			double dp= dataPointI[index]- dataPointJ[index];
			double range= minMaxNumerical.get(count).getMax() - minMaxNumerical.get(count).getMin();
			numericalDistance += range == 0 ? 0 : Math.abs(dp)/range;
			count++;
		}
		for (int index = 0; index < categoricalDataPointI.length; index++) {
			if (!categoricalDataPointI[index].equals(categoricalDataPointJ[index])) {
				categoricalDistance += 1;
			}
		}

		return  numericalDistance + categoricalDistance;
	}

	/**
	 * Total prototype distance from every member to its own cluster's centroid; it depends on each
	 * cluster's index set being filled by the last assignment.
	 */
	protected double getCost(ArrayList<MixedCluster> clusters, Double gamma) {

		double cost = 0.0;
		for (MixedCluster eachCluster : clusters) {
			HashSet<Integer> indicies = eachCluster.getIndices();

			for (Integer eachIndex : indicies) {
				 
				cost += getPrototypeDistance(this.numericDataMatrix[eachIndex], this.categoricalDataMatrix[eachIndex], 
						eachCluster.getNumericCentroid(), eachCluster.getCategoricalCentroid(), meanOfStandardDeviation, gamma);
			}
		}
		return cost;
	}

	/**
	 * Assigns rows to the seeds once, then for up to the configured number of passes rebuilds each
	 * centroid from its members and reassigns into fresh, empty clusters. It stops early when no
	 * row changed and no empty cluster was replaced. With zero passes the seeds come back with
	 * that single assignment.
	 */
	protected ArrayList<MixedCluster> getClusters(ArrayList<MixedCluster> clusters, 
			int population, KPrototypeParameters parameters, double[][] numericDataMatrix, String[][] categoricalDataMatrix,
			ArrayList<double[]> listOfNumericCentroids, ArrayList<String[]> listOfCategoricalCentroids, int clusterCount) {

		ArrayList<MixedCluster> newClusters = null;
		this.assignPointsToCluster(clusters, this.assignments, parameters.getGamma());

		for (int eachIteration = 0; eachIteration < parameters.getIterations(); eachIteration++) {

			newClusters = new ArrayList<>();
			boolean emptyCluster = false;

			for (MixedCluster eachCluster : clusters) {

				String[] newCategoricalCentroid = null;
				double[] newNumericCentroid = null;

				// if one or more clusters get vanished because of empty cluster case
				int index = clusterCount;
				// The replacement search starts at row clusterCount and takes the first row whose
				// numeric or categorical part is not yet a known centroid. Adding it to the lists
				// keeps a second empty cluster in the same pass from taking the same row.
				if (eachCluster.getIndices().isEmpty()) {
					boolean contains = true;
					int count = 0;
					while (contains) {
						if (!containsArray(listOfNumericCentroids, numericDataMatrix[index]) || 
								!containsArray(listOfCategoricalCentroids, categoricalDataMatrix[index])) {
							contains = false;
							break;
						}
						++count;
						++index;
						// If no row qualifies, the cluster gets no centroid and is left out of
						// newClusters, so the count can shrink.
						if (count > 50 || index >= population) { // give up after 50 candidates or at the end of the data
							break;
						}
					}
					if (contains == false) {
						newNumericCentroid = numericDataMatrix[index];
						newCategoricalCentroid = categoricalDataMatrix[index];
						listOfNumericCentroids.add(newNumericCentroid);
						listOfCategoricalCentroids.add(newCategoricalCentroid);
						emptyCluster = true;
					}
				} else {
					updatedCentroid(eachCluster.getIndices(), parameters, false);
					newNumericCentroid = this.updatedNumericCentroid;
					newCategoricalCentroid = this.updatedCategoricalCentroid;
				}

				if (newNumericCentroid != null && newCategoricalCentroid != null)
					newClusters.add(new MixedCluster(newNumericCentroid, newCategoricalCentroid).setIndices(new HashSet<Integer>()));
			}

			int changes = this.assignPointsToCluster(newClusters, this.assignments, parameters.getGamma());
			clusters = newClusters;
			// Records the pass count for the QueryResult.
			this.finalIteration = eachIteration + 1;
			if (changes == 0 && emptyCluster == false) {
				break;
			}
		}
		return clusters;
	}


	/**
	 * Density is the mean over all rows, itself included, of features minus the density distance.
	 * Probability adds the row's distance to the centre of data and divides by 2*features: 4
	 * features, density 3 and distance 1 give (3+1)/8 = 0.5. Needs minMax and the centre of data
	 * set beforehand.
	 */
	private void calculateDensityAndProbability(int eachDataPoint) {

		this.density[eachDataPoint]= 0.0;

		for (int eachOtherPoint = 0; eachOtherPoint < this.population; eachOtherPoint++) {
			this.density[eachDataPoint] += (this.features - getDensityBasedDistance(this.numericDataMatrix[eachDataPoint], this.numericDataMatrix[eachOtherPoint], 
					this.categoricalDataMatrix[eachDataPoint], this.categoricalDataMatrix[eachOtherPoint], this.minMax));
		}

		this.density[eachDataPoint]= this.density[eachDataPoint]/this.population;

		this.probability[eachDataPoint]= this.density[eachDataPoint]+
				getDensityBasedDistance(this.numericDataMatrix[eachDataPoint], this.numericCenterOfData, 
						this.categoricalDataMatrix[eachDataPoint],this.categoricalCenterOfData, minMax);

		this.probability[eachDataPoint]= this.probability[eachDataPoint]/ (2.0*this.features);
	}


	protected void chooseInitialCenters(double[] initialNumericCentroid, String[] initialCategoricalCentroid, int initialClusterCount) {

		// Rows are cloned, so the chosen centres are copies and later in-place edits of centroids
		// leave the data rows untouched.
		double[][] numericMatrix = Arrays.stream(this.numericDataMatrix).map(double[]::clone).toArray(double[][]::new);
		String[][] categoricalMatrix = Arrays.stream(this.categoricalDataMatrix).map(String[]::clone).toArray(String[][]::new);
		int numPoints = this.population;
		this.kmeansPlusPlusNumericCentroids = new ArrayList<>(initialClusterCount);
		this.kmeansPlusPlusCategoricalCentroids= new ArrayList<>(initialClusterCount);

		// The first centre is the given centre of data, and every row starts with its squared
		// prototype distance to that centre.
		double[] numericFirstPoint = initialNumericCentroid;
		this.kmeansPlusPlusNumericCentroids.add(numericFirstPoint);

		String[] categoricalFirstPoint= initialCategoricalCentroid;
		this.kmeansPlusPlusCategoricalCentroids.add(categoricalFirstPoint);

		double[] minDistSquared = new double[numPoints];
		for (int i = 0; i < numPoints; i++) {
			double d = getPrototypeDistance(numericFirstPoint,categoricalFirstPoint, numericMatrix[i], categoricalMatrix[i],
					this.meanOfStandardDeviation, this.parameters.getGamma());
			minDistSquared[i] = d * d;
		}

		// Containment tests check numeric and categorical parts separately, so a row counts as
		// already chosen when both parts match some centre, even if they match different centres.
		while (this.kmeansPlusPlusNumericCentroids.size() < initialClusterCount && this.kmeansPlusPlusCategoricalCentroids.size() < initialClusterCount) {

			// Sum up the squared distances for the points in pointList not already chosen.
			double distSqSum = 0.0;
			for (int i = 0; i < numPoints; i++) {
				if (!containsArray(this.kmeansPlusPlusNumericCentroids, numericMatrix[i]) || 
						!containsArray(this.kmeansPlusPlusCategoricalCentroids, categoricalMatrix[i]))
					distSqSum += minDistSquared[i];
			}

			//Add one new data point as a center. Each point x is chosen with probability proportional to D(x)2
			this.random.setSeed(1);
			double randomDouble = random.nextDouble();
			// r is a point on the cumulative squared-distance line; the walk below stops at the
			// first unchosen row whose running sum reaches it, so rows that are farther away are
			// more likely to be picked.
			double r = randomDouble * distSqSum;

			// The index of the next point to be added to the centroids.
			int nextPointIndex = -1;

			// Sum through the squared min distances again, stopping when sum >= r.
			double sum = 0.0;
			for (int i = 0; i < numPoints; i++) {
				if (containsArray(this.kmeansPlusPlusNumericCentroids, numericMatrix[i]) && 
						containsArray(this.kmeansPlusPlusCategoricalCentroids, categoricalMatrix[i]))
					continue;
				sum += minDistSquared[i];
				if (sum >= r) {
					nextPointIndex = i;
					break;
				}
			}

			// If it's not set to >= 0, the point wasn't found in the previous
			// for loop, probably because distances are extremely small.  Just pick
			// the last available point.
			if (nextPointIndex == -1) {
				for (int i = numPoints - 1; i >= 0; i--) {
					if (containsArray(this.kmeansPlusPlusNumericCentroids, numericMatrix[i]) && 
							containsArray(this.kmeansPlusPlusCategoricalCentroids, categoricalMatrix[i])) {
						continue;
					} else {
						nextPointIndex = i;
						break;
					}
				}
			}

			// We found one.
			if (nextPointIndex >= 0) {

				double[] numericalPoint = numericMatrix[nextPointIndex];
				String[] categoricalPoint= categoricalMatrix[nextPointIndex];

				this.kmeansPlusPlusNumericCentroids.add(numericalPoint);
				this.kmeansPlusPlusCategoricalCentroids.add(categoricalPoint);

				// Now update elements of minDistSquared[] if they are
				// closer to the new center we just added.
				// This is used to select the next point in the next iteration.
				if( (this.kmeansPlusPlusNumericCentroids.size() < initialClusterCount) && 
						(this.kmeansPlusPlusCategoricalCentroids.size() < initialClusterCount)) {
					for (int j = 0; j < numPoints; j++) {

						if (!containsArray(this.kmeansPlusPlusNumericCentroids, numericMatrix[j]) ||
								!containsArray(this.kmeansPlusPlusCategoricalCentroids, categoricalMatrix[j])) {                       
							double d = getPrototypeDistance(numericalPoint, categoricalPoint, numericMatrix[j], categoricalMatrix[j], this.meanOfStandardDeviation, this.parameters.getGamma());
							d *= d;
							if (d < minDistSquared[j]) {
								minDistSquared[j] = d;
							}
						}
					}
				}

			} else {
				// No unchosen row is left, so fewer centres than requested may be returned.
				break;
			}
		}
	} 

	/**
	 * Linear scan that matches element by element with Arrays.equals, not by reference.
	 */
	public static boolean containsArray(List<double[]> listOfArrays, double[] arrayToCheck) {
		for (double[] array : listOfArrays) {
			if (Arrays.equals(array, arrayToCheck)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsArray(List<String[]> listOfArrays, String[] arrayToCheck) {
		for (String[] array : listOfArrays) {
			if (Arrays.equals(array, arrayToCheck)) {
				return true;
			}
		}
		return false;
	}

}
