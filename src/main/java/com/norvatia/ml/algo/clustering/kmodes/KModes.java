package com.norvatia.ml.algo.clustering.kmodes;

import com.norvatia.ml.algo.clustering.kmeansplusplus.PerformanceMetrics;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.text.similarity.JaccardDistance;
import org.apache.commons.text.similarity.JaroWinklerDistance;
import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Per-call state lives in these instance fields, so two calls running at once on the same instance
 * would overwrite each other's data.
 */
public class KModes {

	List<String> dataList = null;

	String[][] dataMatrixPerData = null;

	String[][] dataMatrixPerFeature = null;

	int features = 0;

	int population = 0;


	public enum DissimilarityMeasure {
		BINARY,
		GLOBAL_FREQUENCY,
		RELATIVE_FREQUENCY,
		JARO_WINKLER,
		LEVENSHTEIN,
		JACCARD
	}


	/**
	 * Clustering the data based on user provided parameters.
	 * @param data  CSV File/String Data.
	 * @param parameters KModesParameters object.
	 * @return QueryResult object containing categorical clusters.
	 * @throws MLException
	 */
	public QueryResult getCluster( FormatFlexibleData data, KModesParameters parameters) throws MLException {
		List<String> dataList = data.getList();
		return getCluster(dataList, parameters);
	}


	/**
	 * Clustering the list of data(Must be a csv string) based on user provided parameters.
	 * @param dataList  List of String(Must be a CSV String).
	 * @param parameters KModesParameters object.
	 * @return QueryResult
	 * @throws MLException
	 */
	public QueryResult getCluster( List<String> dataList, KModesParameters parameters) throws MLException {
		// Identical rows can only produce one mode, so the distinct rows cap the cluster count.
		// For example, five rows with three distinct ones allow at most 3 clusters.
		HashSet<String> uniqueValues = new HashSet<>(dataList);
		if(parameters.getClustersCount() != null && parameters.getClustersCount() > uniqueValues.size())
			throw new MLException(StatusCode.BAD_REQUEST, "Possible Clusters: "+ uniqueValues.size() + ", No of clusters should be less than or equal to " + uniqueValues.size(), null);
		// The limit -1 keeps trailing empty fields, so "a,b," has 3 features. The feature count is
		// taken from the first row only.
		this.features = dataList.get(0).split(",", -1).length;
		this.population = dataList.size();
		this.dataList = dataList;
		this.dataMatrixPerData = new String[this.population][this.features];
		for (int eachData = 0; eachData < this.population; eachData++)
			this.dataMatrixPerData[eachData] = dataList.get(eachData).split(",", -1);
		return getCluster(dataMatrixPerData, parameters);
	}


	/**
	 * Clustering the data based on user provided parameters.
	 * @param dataMatrix Input data.
	 * @param parameters KModesParameters object.
	 * @return QueryResult object containing categorical clusters.
	 * @throws MLException
	 */
	public QueryResult getCluster( String[][] dataMatrix, KModesParameters parameters ) throws MLException {
		this.features = dataMatrix[0].length;
		this.population = dataMatrix.length;
		// The comparison is by reference. The list overload passes the matrix it just built, so
		// its dataList is reused; any other caller gets dataList rebuilt from the matrix.
		boolean populate = this.dataList == null || dataMatrixPerData != dataMatrix;
		dataMatrixPerData = dataMatrix;
		// The column-wise copy feeds the global frequency table.
		this.dataMatrixPerFeature = new String[this.features][this.population];
		this.dataList = (populate)? new ArrayList<>() : this.dataList;
		for (int eachData = 0; eachData < dataMatrix.length; eachData++) {
			for (int eachFeature = 0; eachFeature < dataMatrix[0].length; eachFeature++)
				dataMatrixPerFeature[eachFeature][eachData] = dataMatrixPerData[eachData][eachFeature];
			if(populate)
				this.dataList.add(eachData, String.join(",", dataMatrix[eachData]));
		}
		ArrayList<CategoricalCluster> categoricalClusters = new ArrayList<CategoricalCluster>();
		ArrayList<String> listOfCentroids = new ArrayList<String>();

		//fetching the uniques combinations in the input data as possible centroids
		Map<String, Long> occurrences = this.dataList.stream().collect(Collectors.groupingBy(w -> w,Collectors.counting()));
		// Sorting by count makes the most frequent rows the first candidate modes. Rows with equal
		// counts keep the order of the unsorted HashMap.
		Map<String, Long> sortedMap = occurrences.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
		.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
		// This HashMap copy keeps every distinct row from before pruning, but not the frequency
		// order.
		Map<String, Long> copyOfSortedMap = new HashMap<>(sortedMap);
		Set<String> keys = sortedMap.keySet();
		boolean automatedK = false;
		Integer clustersCount = parameters.getClustersCount();

		if(clustersCount == null) {
			automatedK = true;
		}

		int automatedClusterCount = 0;

		if(clustersCount == null) {
			if(features != 1) {
				List<String> keyList = new ArrayList<>();
				keyList.addAll(keys);

				// pruning the possible centroids
				double threshold = Math.ceil(KModesParameters.DISSIMILARITY_THRESHOLD * features);
				ArrayList<String> updatedKeyList = null;
				// Candidates are walked from least to most frequent. Each one is dropped if any
				// surviving candidate differs from it in at most threshold features. Pruning stops
				// once only minimumClusterCount candidates remain.
				for(int eachKey = keyList.size() -1; eachKey >= 0; eachKey--) {
					String[] eachUniqueCombination = keyList.get(eachKey).split(",", -1);
					int matchedCount = 0;
					updatedKeyList = new ArrayList<>();
					updatedKeyList.addAll(sortedMap.keySet());
					for(int eachValue = 0; eachValue < updatedKeyList.size(); eachValue++) {
						if(!(keyList.get(eachKey).equalsIgnoreCase(updatedKeyList.get(eachValue)))) {
							double score = getBinaryDissimilarityMeasure(eachUniqueCombination, updatedKeyList.get(eachValue).split(",", -1));
							if(score <= threshold) {
								matchedCount++;
							}
						}
					}
					if(matchedCount > 0) {
						if(sortedMap.size() <= parameters.getMinimumClusterCount()) {
							break;
						} else {
							sortedMap.remove(keyList.get(eachKey));
						}
					}
				}
				automatedClusterCount = sortedMap.size();
				// maxClusters only caps the automatically chosen count.
				if(parameters.getMaxClusters() != null) {
					if(automatedClusterCount <= parameters.getMaxClusters())
						clustersCount = automatedClusterCount;
					else
						clustersCount = parameters.getMaxClusters();
				} else {
					clustersCount = automatedClusterCount;
				}
			} else {
				// With a single feature, every distinct value becomes a mode and no pruning is
				// done.
				clustersCount = sortedMap.size();
			}

		}

		int clusterCount = 0;
		List<String> possibleCentroids = new ArrayList<>();
		possibleCentroids.addAll(copyOfSortedMap.keySet());
		// The initial modes are the first clustersCount rows in frequency order. When the caller
		// supplied clustersCount, the map was never pruned.
		for(String eachKey : sortedMap.keySet()) {
			CategoricalCluster categoricalCluster = new CategoricalCluster(eachKey.split(",", -1));
			listOfCentroids.add(eachKey);
			categoricalCluster.setIndex(new HashSet<>());
			categoricalClusters.add(categoricalCluster);
			clusterCount++;
			if(clusterCount >= clustersCount)
				break;
		}

		//Assigning the data points to the nearest centroids
		int[] assignments = new int[population];
		int alterations = assignPointsToCluster(dataMatrixPerData, dataMatrixPerFeature, categoricalClusters, assignments, parameters.getDissimilarityMeasure());


		QueryResult results = null;
		// This loop only exits through convergence below; it has no practical iteration bound.
		for (int eachIteration = 0; eachIteration < Integer.MAX_VALUE; eachIteration++) {
			// The scan position restarts at clusterCount on every iteration.
			int index = clusterCount;
			ArrayList<CategoricalCluster> newClusters = new ArrayList<CategoricalCluster>();
			boolean emptyCluster = false;
			for (CategoricalCluster eachCluster : categoricalClusters) {
				String[] newCentroid = null;
				String centroid = null;

				// An empty cluster is reseeded with a distinct row never used before, and
				// listOfCentroids prevents any row from being used twice. If the scan finds no
				// unused row, newCentroid stays null and the cluster is left out of the next
				// round. If the scan position is already past the end, the else branch keeps the
				// old mode, because getUpdatedCentroid returns it unchanged.
				if(eachCluster.getIndex().isEmpty() && (index < possibleCentroids.size())) {
					boolean contains = true;
					while(contains) {
						centroid = possibleCentroids.get(index);
						if(!(listOfCentroids.contains(centroid)))
							contains = false;
						index++;
						if(index >= possibleCentroids.size())
							break;
					}
					if(!contains) {
						newCentroid = centroid.split(",", -1);
						listOfCentroids.add(centroid);
						// A reseed forces at least one more round, even when no point moved.
						emptyCluster = true;
					}
				} else {
					newCentroid = getUpdatedCentroid(eachCluster, dataMatrixPerData);
				}
				if(newCentroid != null)
					newClusters.add(new CategoricalCluster(newCentroid).setIndex(new HashSet<Integer>()));
			}
			// Positions in newClusters can shift when a cluster was dropped, and alterations are
			// counted against the previous positions.
			alterations = assignPointsToCluster(dataMatrixPerData, dataMatrixPerFeature, newClusters, assignments, parameters.getDissimilarityMeasure());
			categoricalClusters = newClusters;
			// Convergence requires that no point moved and that no cluster was reseeded in this
			// round.
			if( (alterations == 0) && (!emptyCluster) ) {
				PerformanceMetrics metrics = new PerformanceMetrics(dataList, categoricalClusters);
				results = new QueryResult().setCategoricalCluster(categoricalClusters).setPurityPerCluster(metrics.getPurityPercentagePerCluster())
												.setPurity(metrics.getPurity()).setClusterWrtDataIndex(assignments);
				if(automatedK) {
					results.setOptimalClusterCount(automatedClusterCount);
				}
				return results;
			}
		}
		PerformanceMetrics metrics = new PerformanceMetrics(dataList, categoricalClusters);
		results = new QueryResult().setCategoricalCluster(categoricalClusters).setPurityPerCluster(metrics.getPurityPercentagePerCluster())
										.setPurity(metrics.getPurity()).setClusterWrtDataIndex(assignments);
		if(automatedK) {
			results.setOptimalClusterCount(automatedClusterCount);
		}
		return results;
	}

	/**
	 * Update the mode(centroid) of the categorical clusters.
	 * @param categoricalCluster Cluster Object.
	 * @param dataMatrix         Input data.
	 * @return Updated mode.
	 */
	protected String[] getUpdatedCentroid(CategoricalCluster categoricalCluster, String[][] dataMatrix) {

		// Each feature's mode is the most frequent value among the members. Between values with
		// equal counts, Collections.max picks by HashMap entry order.
		int feature = dataMatrix[0].length;
		HashSet<Integer> indicies = categoricalCluster.getIndex();
		// An empty cluster keeps its current mode.
		if (indicies.isEmpty())
			return categoricalCluster.getCentroid();
		String[] newCentroid = new String[feature];

		ArrayList<String> values = null;

		for (int eachFeature = 0; eachFeature < feature; eachFeature++) {
			values = new ArrayList<String>();
			for (Integer eachIndex : indicies) {
				values.add(dataMatrix[eachIndex][eachFeature]);
			}
			Map<String, Long> occurrences = values.stream().collect(Collectors.groupingBy(w -> w,Collectors.counting()));
			String maxEntry = Collections.max(occurrences.entrySet(), Map.Entry.comparingByValue()).getKey();
			newCentroid[eachFeature]  = maxEntry;
		}

		return newCentroid;
	}


	/**
	 * Assign points to nearest centroid based on dissimilarity measure.
	 *
	 * @param dataMatrixPerData     Input data as matrix per data points
	 * @param dataMatrixPerFeature  Input data as matrix per features
	 * @param categoricalClusters   The ArrayList to hold mean and data
	 * @param assignment            Assignment of data
	 * @param measure               Dissimilarity measure to use
	 * @return number of points with alterations in the assignment
	 */
	protected static int assignPointsToCluster(String[][] dataMatrixPerData, String[][] dataMatrixPerFeature, ArrayList<CategoricalCluster> categoricalClusters, int[] assignment, DissimilarityMeasure measure) {
		int alterations = 0;

		// The index sets of categoricalClusters must be empty on entry, because points are only
		// added to them. The list must not be empty, or get(minIndex) fails.
		for (int eachPoint = 0; eachPoint < dataMatrixPerData.length; eachPoint++) {
			double min = Double.MAX_VALUE;
			int minIndex = 0;
			int index = 0;
			for (CategoricalCluster eachCluster : categoricalClusters) {
				double distance = 0.0d;
				switch (measure) {

					case BINARY:
						distance = KModes.getBinaryDissimilarityMeasure(dataMatrixPerData[eachPoint], eachCluster.getCentroid());
						break;
					case GLOBAL_FREQUENCY:
						// The table depends only on the data, so recomputing it here yields the
						// same values for every pair.
						List<HashMap<String, Integer>> globalFrequency = KModes.getGlobalFrequencyOfCategories(dataMatrixPerFeature);
						// The arguments are passed as centroid then point, which the method names
						// the other way round. Its formula is symmetric, so the order does not
						// matter.
						distance = KModes.getGlobalFrequencyDissimilaryMeasure(eachCluster.getCentroid(), dataMatrixPerData[eachPoint], globalFrequency);
						break;
					case RELATIVE_FREQUENCY:
						// Index sets are filled during this same pass, so this score sees only
						// points placed earlier in the pass.
						distance = KModes.getRelativeFrequencyDissimilarityMeasure(eachCluster, dataMatrixPerData[eachPoint], dataMatrixPerData);
						break;
					case JARO_WINKLER:
						distance = getJaroWinklerDissimilarity(dataMatrixPerData[eachPoint], eachCluster.getCentroid());
						break;
					case LEVENSHTEIN:
						distance = getLevenshteinDissimilarity(dataMatrixPerData[eachPoint], eachCluster.getCentroid());
						break;
					case JACCARD:
						distance = getJaccardDissimilarity(dataMatrixPerData[eachPoint], eachCluster.getCentroid());
						break;
					default:
						break;
				}
				// The strict comparison keeps the earliest cluster on ties.
				if (distance < min) {
					min = distance;
					minIndex = index;
				}
				index++;
			}
			if (minIndex != assignment[eachPoint]) {
				alterations++;
			}
			CategoricalCluster categoricalCluster = categoricalClusters.get(minIndex);
			categoricalCluster.getIndex().add(eachPoint);
			assignment[eachPoint] = minIndex;
		}
		return alterations;
	}


	/**
	 * Calculating the dissimilarity between data point and modes(centroids) using binary dissimilarity measure.
	 * @param data	Data point
	 * @param centroid	Mode(centroid)
	 * @return	Binary dissimilarity measure
	 */
	public static int getBinaryDissimilarityMeasure(String[] data, String[] centroid) {
		// This counts mismatched positions. For example, [a,b,c] against [a,x,c] gives 1. The loop
		// length comes from data.
		int score = 0;
		for (int eachData = 0; eachData < data.length; eachData++) {
			if (!(data[eachData].equals(centroid[eachData])))
				score++;
		}
		return score;
	}


	/**
	 * Dissimilarity degree between two categorical data point using Global Frequency dissimilarity measure.
	 * @param data			Data point
	 * @param centroid		Centroid
	 * @param globalFrequency	Global frequency of categories
	 * @return Global frequency dissimilarity measure
	 */
	private static double getGlobalFrequencyDissimilaryMeasure(String[] data, String[] centroid, List<HashMap<String, Integer>> globalFrequency) {
		double score = 0.0d;
		for (int eachData = 0; eachData < data.length; eachData++) {
			HashMap<String, Integer> frequencyMap = globalFrequency.get(eachData);
			// Each mismatch adds 1/fD + 1/fC, so rare values cost more. For example, fD=2 and fC=4
			// give 6/8 = 0.75. Both values must occur in that column's frequency map, which holds
			// for modes built from rows of the same data.
			if (!(data[eachData].equals(centroid[eachData]))) {
				int frequencyD = frequencyMap.get(data[eachData]);
				int frequencyC = frequencyMap.get(centroid[eachData]);
				score += (double) (frequencyD + frequencyC) / (frequencyD * frequencyC);
			}
		}
		return score;
	}


	/**
	 * Relative Frequency based dissimilarity between data point and centroid.
	 * @param categoricalCluster	An object containing index of data in this cluster.
	 * @param data			Data point
	 * @param dataMatrix		Input data
	 * @return Relative Frequency dissimilarity measure
	 */
	private static double getRelativeFrequencyDissimilarityMeasure(CategoricalCluster categoricalCluster, String[] data, String[][] dataMatrix) {

		double score = 0.0d;
		ArrayList<String> listOfValues = null;

		// A matching feature adds 1 minus the share of members holding that value, and a mismatch
		// adds 1. For example, 3 of 4 members matching gives 0.25.
		for (int eachFeature = 0; eachFeature < data.length; eachFeature++) {
			listOfValues = new ArrayList<String>();
			for (Integer eachValue : categoricalCluster.getIndex()) {
				listOfValues.add(dataMatrix[eachValue][eachFeature]);
			}

			// An empty cluster counts its own mode as the only member, so a matching value scores
			// 0.
			if (listOfValues.isEmpty())
				listOfValues.add(categoricalCluster.getCentroid()[eachFeature]);

			int frequency = Collections.frequency(listOfValues, data[eachFeature]);

			if (data[eachFeature].equals(categoricalCluster.getCentroid()[eachFeature]))
				score += 1.0 - ((double) frequency / listOfValues.size());
			else
				score += 1.0;
		}

		return score;
	}


	/**
	 * Finding the dissimilarity between two categorical features using JaroWinkler Distance.
	 *
	 * @param data     Data point
	 * @param centroid Centroid
	 * @return JaroWinkler Dissimilarity
	 */
	private static double getJaroWinklerDissimilarity(String[] data, String[] centroid) {
		double score = 0.0d;
		JaroWinklerDistance jaroDist = new JaroWinklerDistance();

		for (int eachFeature = 0; eachFeature < data.length; eachFeature++) {
			// The library distances are summed over features, so the total grows with the feature
			// count.
			score += jaroDist.apply(data[eachFeature], centroid[eachFeature]);
		}
		return score;
	}

	/**
	 * Finding the dissimilarity between two categorical features using Levenshtein Distance
	 * normalised by the longer string's length.
	 *
	 * @param data     Data point
	 * @param centroid Centroid
	 * @return Levenshtein Dissimilarity Score
	 */
	private static double getLevenshteinDissimilarity(String[] data, String[] centroid) {
		double score = 0.0d;
		LevenshteinDistance levenDist = new LevenshteinDistance();

		for (int eachFeature = 0; eachFeature < data.length; eachFeature++) {
			// The floor of 1 makes two empty strings score 0 instead of dividing by zero. For
			// example, "cat" against "cart" gives 1/4 = 0.25.
			score += (double) ((levenDist.apply(data[eachFeature], centroid[eachFeature])).intValue())/(Math.max(1, Math.max(data[eachFeature].length(), centroid[eachFeature].length())));
		}
		return score;
	}

	/**
	 * Finding the dissimilarity between two categorical features using Jaccard Distance.
	 *
	 * @param data     Data point
	 * @param centroid Centroid
	 * @return Jaccard Dissimilarity Score
	 */
	private static double getJaccardDissimilarity(String[] data, String[] centroid) {
		double score = 0.0d;
		JaccardDistance jaccardDistance = new JaccardDistance();

		for (int eachFeature = 0; eachFeature < data.length; eachFeature++) {
			score += jaccardDistance.apply(data[eachFeature], centroid[eachFeature]);
		}
		return score;
	}

	/**
	 * Determine the global frequency of categories in each variable/attribute.
	 *
	 * @param dataMatrixPerFeature Input data as matrix per features
	 * @return Frequency of each categories in each variable/attribute.
	 */
	private static List<HashMap<String, Integer>> getGlobalFrequencyOfCategories(String[][] dataMatrixPerFeature) {
		List<HashMap<String, Integer>> globalFrequency = new ArrayList<>();
		HashSet<String> levels = null;
		HashMap<String, Integer> frequencyMap = null;

		// List position i holds the value counts of feature i, as
		// getGlobalFrequencyDissimilaryMeasure expects.
		for (int eachFeature = 0; eachFeature < dataMatrixPerFeature.length; eachFeature++) {
			levels = new HashSet<String>(Arrays.asList(dataMatrixPerFeature[eachFeature]));
			frequencyMap = new HashMap<String, Integer>();
			for (String eachLevel : levels) {
				frequencyMap.put(eachLevel, Collections.frequency(Arrays.asList(dataMatrixPerFeature[eachFeature]), eachLevel));
			}
			globalFrequency.add(frequencyMap);
		}

		return globalFrequency;
	}
}
