package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.MinMaxScaler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/**
 *
 * Decision Tree ensures which decision, when taken for each given data sample
 * at each given query, will result in the quality decision. The terminal
 * decision node is called as leaf node, and its corresponding value is target
 * value for the corresponding data sample
 *
 *
 */

public final class DecisionTreeBuilder {

	protected TreeNode treeRoot;

	/**
	 * Different types of target values A target value of ORDINAL or CONTINUOUS
	 */
	public enum TargetType {
		ORDINAL, CONTINUOUS;
	}

	/**
	 * 
	 * @param target          Ground Truth Values of the target
	 * @param features        Set of data from which decision tree has to be built
	 * @param minSampleSplit  minimum number of samples a node needs to be split
	 * @param maxDepth        maximum height of the tree that can be formed
	 * @param targetType      type of target value
	 * @return {@link DecisionTree}
	 * @throws MLException
	 */
	public DecisionTree train(DecisionTreeBuilder.TargetType targetType, ArrayList<ArrayList<Double>> features,
			ArrayList<Double> target, int minSampleSplit, int maxDepth) throws MLException {

		int depth = 0;

		// Column count before constant columns are dropped, so the returned model knows the width
		// that query rows arrive with.
		int featureSize = features.get(0).size();

		ArrayList<Integer> zeroVarianceFeatureIndices = zeroVarianceFIdxRetreiever(features);

		// An empty feature list fails here on get(0). Training is refused only when every column
		// is constant. Some varying columns are enough.
		if (zeroVarianceFeatureIndices.size() == features.get(0).size()) {

			throw new MLException(StatusCode.BAD_REQUEST,
					"All training features are of zero variance, hence Decision Tree cannot be formed", null);
		} else {

			// The remover returns new rows, so the caller's lists keep their original width.
			features = new ArrayList<ArrayList<Double>>(zeroVarianceFeaturesRemover(features, zeroVarianceFeatureIndices));

			treeRoot = buildTree(targetType, features, target, minSampleSplit, maxDepth, treeRoot, depth);

			// The score is measured on the training rows themselves, using the reduced column
			// layout.
			ArrayList<Double> trainingQuery = query(treeRoot, targetType, features);

			// Classification trees record accuracy as a percentage. Continuous trees record RMSE.
			if (targetType.equals(TargetType.ORDINAL)) {
				return new DecisionTree(treeRoot, classificationAccuracy(target, trainingQuery), featureSize,
						zeroVarianceFeatureIndices);			
			} else {
				return new DecisionTree(regressionRMSE(target, trainingQuery), featureSize,
						treeRoot, zeroVarianceFeatureIndices);
			}
		}
	}

	
	/**
	 * 
	 * @param target         Ground Truth Values of the target
	 * @param features       Set of data from which decision tree has to be built
	 * @param minSampleSplit minimum number of samples a node needs to be split
	 * @param maxDepth       maximum height of the tree that can be formed
	 * @param targetType     type of target value
	 * @return {@link DecisionTree}
	 * @throws MLException
	 */
	public DecisionTree treeBuilder(DecisionTreeBuilder.TargetType targetType, ArrayList<ArrayList<Double>> features,
			ArrayList<Double> target, int minSampleSplit, int maxDepth) throws MLException {

		
		int depth = 0;

		ArrayList<Integer> zeroVarianceFeatureIndices = zeroVarianceFIdxRetreiever(features);

		if (zeroVarianceFeatureIndices.size() == features.get(0).size()) {

			throw new MLException(StatusCode.BAD_REQUEST,
					"All training features are of zero variance, hence Decision Tree cannot be formed", null);
		} else {

			features = new ArrayList<ArrayList<Double>>(zeroVarianceFeaturesRemover(features, zeroVarianceFeatureIndices));

			treeRoot = buildTree(targetType, features, target, minSampleSplit, maxDepth, treeRoot, depth);

			return new DecisionTree(zeroVarianceFeatureIndices, treeRoot);
		}
	}

	
	/**
	 * 
	 * @param target         Ground Truth Values of the target
	 * @param features       Set of data from which decision tree has to be built
	 * @param minSampleSplit minimum number of samples a node needs to be split
	 * @param maxDepth       maximum height of the tree that can be formed
	 * @param targetType     type of target value
	 * @return root node {@link TreeNode} of the decision tree that's built from the training data
	 * @throws MLException
	 */	
	public TreeNode dTreeBuilder(DecisionTreeBuilder.TargetType targetType, ArrayList<ArrayList<Double>> features,
			ArrayList<Double> target, int minSampleSplit, int maxDepth) throws MLException {

		int depth = 0;

		// No constant columns are removed on this path. Feature indices in the tree therefore
		// refer to the columns exactly as passed in.
		treeRoot = buildTree(targetType, features, target, minSampleSplit, maxDepth, treeRoot, depth);

		return treeRoot;
	}
	

	/** 
	 * 
	 * @param target This is actual target values that is present inside the data
	 * @param features This is actual set of input features that is fed into the
	 *                 decision tree
	 * @param minSampleSplit This is the minimum number of samples a node needs to be split
	 * @param maxDepth This is the maximum depth to which decision tree can go deep into
	 * @param currentNode This is node of the tree at which the build tree function
	 *                    computations are being carried out
	 * @param targetType This is the type of target values refer {@link TargetType}
	 * @throws MLException For all abnormal situations faced MLException is thrown
	 */
	private TreeNode buildTree(DecisionTreeBuilder.TargetType targetType, ArrayList<ArrayList<Double>> features,
			ArrayList<Double> target, int minSampleSplit, int maxDepth, TreeNode currentNode, int depth)
			throws MLException {

		DecisionTreeNode node = (targetType.equals(TargetType.ORDINAL)) ? new OrdinalNode() : new ContinuousNode();

		currentNode = new TreeNode(node);

		int columnSize = features.get(0).size();

		int rowSize = target.size();

		// Depth starts at 0 and splitting is allowed while depth <= maxDepth. A maxDepth of 0
		// still splits the root once, and leaves can sit at depth maxDepth + 1.
		if (rowSize >= minSampleSplit && depth <= maxDepth) {

			Double bestQualityOfDecision;
			// Information gain is never negative, so -1.0 is beaten by the first usable split.
			// Continuous quality starts at negative infinity so any finite value wins.
			if (targetType.equals(TargetType.ORDINAL))
				bestQualityOfDecision = -1.0;
			else
				bestQualityOfDecision = Double.NEGATIVE_INFINITY;

			// If no threshold yields two non-empty sides, this start value remains and the node
			// becomes a leaf.
			node.setQualityOfDecision(bestQualityOfDecision);

			columnSize = features.get(0).size();

			rowSize = target.size();

			// Truncated square root of the column count, e.g. 10 columns give 3 sampled features.
			int sampledFeatureSize = (int) Math.sqrt(columnSize);

			List<Integer> sampledFeatureIndices = new ArrayList<Integer>();

			// This is to calculate variance of each feature of all the rows present in
			// current node for
			// random feature selection
			ArrayList<Double> variance = new ArrayList<Double>();

			ArrayList<Double> varianceCopy = new ArrayList<Double>();

			for (int eachFeature = 0; eachFeature < columnSize; eachFeature++) {
				double[] feature = new double[rowSize];

				for (int eachRow = 0; eachRow < rowSize; eachRow++) {
					feature[eachRow] = features.get(eachRow).get(eachFeature);
				}

				// Spread is the standard deviation of the min-max scaled column. Zero marks a
				// column that is constant within this node.
				double eachVariance = new BasicStatistics(MinMaxScaler.minMaxScaling(feature)).getStandardDeviation();

				varianceCopy.add(eachVariance);
			}

			variance = new ArrayList<Double>(varianceCopy);

			for (int eachVariance = 0; eachVariance < variance.size(); eachVariance++) {
				if (variance.get(eachVariance).equals(0d)) {
					variance.remove(eachVariance);
					// Step back so the element shifted into this slot is checked too.
					eachVariance--;
				}
			}
			// Random Feature selection structuring ends

			// To decide whether is it a root node of all nodes, and choose feature index
			// accordingly
			if (depth == 0) {
				// At least one column must vary here, or Collections.min throws. train and
				// treeBuilder ensure this for the root by removing constant columns first. indexOf
				// maps a spread value back to the first column that has it.
				int rootFeatureIndex = varianceCopy.indexOf(Collections.min(variance));
				sampledFeatureIndices.add(rootFeatureIndex);
			} else if (variance.size() < sampledFeatureSize) {
				for (double eachVariance : variance) {
					sampledFeatureIndices.add(varianceCopy.indexOf(eachVariance));
				}
			} else {
				Random random = new Random();
				// ints() is an endless stream, and distinct().limit(k) finishes only because this
				// branch guarantees variance.size() >= k. The generator is unseeded, so repeated
				// builds can pick different features.
				List<Integer> randomIndices = random.ints(0, variance.size()).distinct().limit(sampledFeatureSize)
						.boxed().collect(Collectors.toList());

				for (int index : randomIndices) {
					sampledFeatureIndices.add(varianceCopy.indexOf(variance.get(index)));
				}
			}

			ArrayList<ArrayList<Double>> dataframeLeft = null;
			ArrayList<ArrayList<Double>> dataframeRight = null;

			for (int eachFeatureIndex : sampledFeatureIndices) {

				ArrayList<Double> currentFeature = new ArrayList<Double>();

				for (int each_sample_iterator = 0; each_sample_iterator < features.size(); each_sample_iterator++) {
					currentFeature.add(features.get(each_sample_iterator).get(eachFeatureIndex));
				}

				Collections.sort(currentFeature);

				HashSet<Double> hashset_unique = new HashSet<Double>(currentFeature);

				// Every distinct value is a candidate threshold. Iteration follows HashSet order,
				// and ties in quality keep the first one found because the comparison below is
				// strict.
				for (double threshold : hashset_unique) {

					// Each row is copied with its target appended as the last column, so rows and
					// targets stay paired when split.
					ArrayList<ArrayList<Double>> featureTargetDataframe = new ArrayList<ArrayList<Double>>();

					for (int each_feature_target_combiner = 0; each_feature_target_combiner < features
							.size(); each_feature_target_combiner++) {

						featureTargetDataframe.add(new ArrayList<Double>());
						featureTargetDataframe.get(each_feature_target_combiner)
								.addAll(features.get(each_feature_target_combiner));
						featureTargetDataframe.get(each_feature_target_combiner)
								.add(target.get(each_feature_target_combiner));
					}

					ArrayList<ArrayList<Double>> feature_target_df_left = new ArrayList<ArrayList<Double>>();
					ArrayList<ArrayList<Double>> feature_target_df_right = new ArrayList<ArrayList<Double>>();

					int left_dataframe_iter = 0;
					int right_dataframe_iter = 0;

					for (int each_sample_dataframe_iterator = 0; each_sample_dataframe_iterator < featureTargetDataframe
							.size(); each_sample_dataframe_iterator++) {
						// Values <= threshold go left and values > threshold go right, the same
						// rule eachQuery follows. The largest value sends every row left.
						if (featureTargetDataframe.get(each_sample_dataframe_iterator).get(eachFeatureIndex) <= threshold) {
							feature_target_df_left.add(new ArrayList<Double>());
							feature_target_df_left.get(left_dataframe_iter)
									.addAll(featureTargetDataframe.get(each_sample_dataframe_iterator));
							left_dataframe_iter++;
						}

						if (featureTargetDataframe.get(each_sample_dataframe_iterator).get(eachFeatureIndex) > threshold) {
							feature_target_df_right.add(new ArrayList<Double>());
							feature_target_df_right.get(right_dataframe_iter)
									.addAll(featureTargetDataframe.get(each_sample_dataframe_iterator));
							right_dataframe_iter++;
						}
					}

					ArrayList<Double> target_df = new ArrayList<Double>();
					ArrayList<Double> target_df_left = new ArrayList<Double>();
					ArrayList<Double> target_df_right = new ArrayList<Double>();

					// Splits leaving one side empty are skipped. This also keeps the get(0) calls
					// below from failing on empty lists.
					if (feature_target_df_left.size() > 0 && feature_target_df_right.size() > 0) {

						int featureTargetDataframeSize = featureTargetDataframe.size();
						int feature_target_df_left_Size = feature_target_df_left.size();
						int feature_target_df_right_size = feature_target_df_right.size();

						for (int each_sampe_dataframe_iterator = 0; each_sampe_dataframe_iterator < featureTargetDataframeSize; each_sampe_dataframe_iterator++) {
							// The target is always the last column of each combined row.
							target_df.add(featureTargetDataframe.get(each_sampe_dataframe_iterator)
									.get(featureTargetDataframe.get(0).size() - 1));
						}

						for (int each_sampe_dataframe_left_iterator = 0; each_sampe_dataframe_left_iterator < feature_target_df_left_Size; each_sampe_dataframe_left_iterator++) {
							target_df_left.add(feature_target_df_left.get(each_sampe_dataframe_left_iterator)
									.get(feature_target_df_left.get(0).size() - 1));
						}

						for (int each_sampe_dataframe_right_iterator = 0; each_sampe_dataframe_right_iterator < feature_target_df_right_size; each_sampe_dataframe_right_iterator++) {
							feature_target_df_right.get(each_sampe_dataframe_right_iterator)
									.get(feature_target_df_right.get(0).size() - 1);
							target_df_right.add(feature_target_df_right.get(each_sampe_dataframe_right_iterator)
									.get(feature_target_df_right.get(0).size() - 1));
						}

						Double qualityOfDecision = node.qualityOfDecision(target_df, target_df_left, target_df_right);

						if (qualityOfDecision > bestQualityOfDecision) {
							node.setThreshold(threshold);
							node.setFeatureIndex(eachFeatureIndex);
							node.setQualityOfDecision(qualityOfDecision);
							dataframeLeft = feature_target_df_left;
							dataframeRight = feature_target_df_right;
							bestQualityOfDecision = qualityOfDecision;
						}
					}

				}

			}

			// A node is split only when its best quality is positive. Zero gain, or no usable
			// split, makes it a leaf.
			if (node.getQualityOfDecision() > 0) {

				ArrayList<ArrayList<Double>> featuresLeftDataframe = new ArrayList<ArrayList<Double>>();
				ArrayList<Double> targetLeftDataframe = new ArrayList<Double>();
				ArrayList<ArrayList<Double>> featuresRightDataframe = new ArrayList<ArrayList<Double>>();
				ArrayList<Double> targetRightDataframe = new ArrayList<Double>();

				// Remove the appended target column again, so children see the same feature layout
				// as this node.
				for (int each_sample_dataframe_iterator = 0; each_sample_dataframe_iterator < dataframeLeft
						.size(); each_sample_dataframe_iterator++) {
					featuresLeftDataframe.add(new ArrayList<Double>());
					for (int each_feature_iterator = 0; each_feature_iterator < dataframeLeft.get(0)
							.size() - 1; each_feature_iterator++) {

						featuresLeftDataframe.get(each_sample_dataframe_iterator)
								.add(dataframeLeft.get(each_sample_dataframe_iterator).get(each_feature_iterator));
					}
					targetLeftDataframe.add(dataframeLeft.get(each_sample_dataframe_iterator)
							.get(dataframeLeft.get(0).size() - 1));
				}

				for (int each_sample_dataframe_iterator = 0; each_sample_dataframe_iterator < dataframeRight
						.size(); each_sample_dataframe_iterator++) {
					featuresRightDataframe.add(new ArrayList<Double>());
					for (int each_feature_iterator = 0; each_feature_iterator < dataframeRight.get(0)
							.size() - 1; each_feature_iterator++) {

						featuresRightDataframe.get(each_sample_dataframe_iterator)
								.add(dataframeRight.get(each_sample_dataframe_iterator).get(each_feature_iterator));
					}
					targetRightDataframe.add(dataframeRight.get(each_sample_dataframe_iterator)
							.get(dataframeRight.get(0).size() - 1));
				}

				TreeNode left_subtree = null;
				left_subtree = buildTree(targetType, featuresLeftDataframe, targetLeftDataframe, minSampleSplit,
						maxDepth, left_subtree, depth + 1);

				// Left is added before right. eachQuery relies on this: first child for <=, last
				// child for >.
				currentNode.add(left_subtree);

				TreeNode right_subTree = null;
				right_subTree = buildTree(targetType, featuresRightDataframe, targetRightDataframe, minSampleSplit,
						maxDepth, right_subTree, depth + 1);

				currentNode.add(right_subTree);

				return currentNode;
			}
		}

		double leaf_value = 0.0;

		// Never empty here, because splits keep both sides non-empty. An empty root would already
		// have failed on features.get(0).
		int targetSize = target.size();

		if (targetType.equals(TargetType.ORDINAL)) {

			leaf_value = most_common_leaf_finder(target, targetSize);

		} else {
			for (int eachTargetIterator = 0; eachTargetIterator < targetSize; eachTargetIterator++) {
				leaf_value += target.get(eachTargetIterator);
			}
			// Continuous leaves hold the mean, e.g. targets 2, 4, 9 give 5.0.
			leaf_value = leaf_value / targetSize;
		}

		DecisionTreeLeaf leaf = new DecisionTreeLeaf();

		leaf.setTarget(leaf_value);

		TreeNode currentLeaf = new TreeNode(leaf);

		currentNode.add(currentLeaf);

		// The leaf itself is returned, so the parent links directly to the leaf.
		return currentLeaf;
	}

	/**
	 * targetSize must not exceed target.size(). An empty range makes Collections.max throw.
	 */
	public static double most_common_leaf_finder(ArrayList<Double> target, int targetSize) {

		// The most frequent value; on ties the one seen first
		Map<Double, Long> counts = target.subList(0, targetSize).stream()
				.collect(Collectors.groupingBy(value -> value, LinkedHashMap::new, Collectors.counting()));
		return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
	}

	/**
	 * 
	 * @param groundTruth Ground Truth Values of the target
	 * @param predicted   fed values of the target after training
	 * @return classification accuracy value
	 * @throws MLException
	 */
	public double classificationAccuracy(ArrayList<Double> groundTruth, ArrayList<Double> predicted)
			throws MLException {

		// Equal lengths are required. Two empty lists give 0/0, which is NaN.
		if (groundTruth.size() == predicted.size()) {

			double size = groundTruth.size();

			double count = 0;

			double classifcationAccuracy;

			for (int eachValueIterator = 0; eachValueIterator < size; eachValueIterator++) {

				// Exact value equality, so labels must match bit for bit, e.g. 1.0 and 1.0.
				if (groundTruth.get(eachValueIterator).equals(predicted.get(eachValueIterator))) {
					count++;
				}
			}

			// Percentage from 0 to 100, e.g. 45 correct of 50 gives 90.0.
			classifcationAccuracy = (count / size) * 100;

			return classifcationAccuracy;

		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "ground truth and predicted arraylist size is not same ",
					null);
		}

	}

	/**
	 * 
	 * @param groundTruth Ground Truth Values of the target
	 * @param predicted   predicted values of the target
	 * @return Root Mean Square Error Value
	 * @throws MLException
	 */
	public double regressionRMSE(ArrayList<Double> groundTruth, ArrayList<Double> predicted) throws MLException {
		return PerformanceIndicators.computeRMSE(Toarray(groundTruth), Toarray(predicted));
	}
	
	
	/**
	 * @param arraylistToArray list of values
	 * @return double[]
	 */
	private double[] Toarray(ArrayList<Double> arraylistToArray) {
		return arraylistToArray.stream().mapToDouble(i -> i).toArray();
	}

	
	/**
	 * @param dTree This is the fed decision tree that has been built
	 * @param targetType This is the type of target refere {@link TargetType}
	 * @param features This is the features given by user
	 * @return This returns the array list of queries
	 * @throws MLException For all unexpected exception MLException is thrown
	 */	
	public ArrayList<Double> query(DecisionTree dTree, DecisionTreeBuilder.TargetType targetType,
			ArrayList<ArrayList<Double>> features) throws MLException {

		// The query features must match the training features in number and position,
		// so the zero variance features removed during training are removed here too
		features = new ArrayList<ArrayList<Double>>(zeroVarianceFeaturesRemover(features, dTree.getZeroVarianceFeatureIndices()));

		return query(dTree.getDecisionTreeRoot(), targetType, features);
	}

	/**
	 * @param treeRoot This is the root node of the tree
	 * @param targetType This is type of target
	 * @param features Set of features to be given for query
	 * @return This returns the arraylist of query
	 * @throws MLException
	 */
	public ArrayList<Double> query(TreeNode treeRoot, DecisionTreeBuilder.TargetType targetType,
			ArrayList<ArrayList<Double>> features) throws MLException {

		ArrayList<Double> queryResultPredicted = new ArrayList<Double>();
		
		int featureSize = features.size();

		// One prediction per row, in input order.
		for (int eachQueryRowIterator = 0; eachQueryRowIterator < featureSize; eachQueryRowIterator++) {
				queryResultPredicted.add(eachQuery(treeRoot,targetType,features.get(eachQueryRowIterator)));
		}
		return queryResultPredicted;
	}

	/**
	 * @param treeRoot This is the root node of the tree
	 * @param targetType This is type of target value
	 * @param eachFeatureRow This is single feature row {@link ArrayList<Double>}
	 * @return Double single query value
	 * @throws MLException
	 */
	private Double eachQuery(TreeNode treeRoot, TargetType targetType, ArrayList<Double> eachFeatureRow)
			throws MLException {

		if (targetType.equals(TargetType.ORDINAL)) {

			if (treeRoot.isLeaf()) {
				DecisionTreeLeaf currentleaf = (DecisionTreeLeaf) treeRoot.getUserObject();
				return currentleaf.getTarget();
			}

			// The cast succeeds only when targetType matches the type the tree was built with.
			OrdinalNode currentNode = (OrdinalNode) treeRoot.getUserObject();

			// The row must use the same column layout the tree was trained on.
			Double feature_value = eachFeatureRow.get(currentNode.getFeatureIndex());

			if (feature_value <= currentNode.getThreshold()) {
				return eachQuery(treeRoot.getFirstChild(), targetType, eachFeatureRow);
			} else if (feature_value > currentNode.getThreshold()) {
				return eachQuery(treeRoot.getLastChild(), targetType, eachFeatureRow);
			}

		} else {

			if (treeRoot.isLeaf()) {
				DecisionTreeLeaf currentleaf = (DecisionTreeLeaf) treeRoot.getUserObject();
				return currentleaf.getTarget();
			}

			ContinuousNode currentNode = (ContinuousNode) treeRoot.getUserObject();

			Double feature_value = eachFeatureRow.get(currentNode.getFeatureIndex());

			if (feature_value <= currentNode.getThreshold()) {
				return eachQuery(treeRoot.getFirstChild(), targetType, eachFeatureRow);
			} else if (feature_value > currentNode.getThreshold()) {
				return eachQuery(treeRoot.getLastChild(), targetType, eachFeatureRow);
			}

		}

		// Reached only for a NaN feature value, where both comparisons are false.
		return null;
	}
	

	/**
	 * @param features Training features fed to the decision tree
	 * @return It returns arraylist of zero variance features indices
	 * @throws MLException
	 */
	public ArrayList<Integer> zeroVarianceFIdxRetreiever(ArrayList<ArrayList<Double>> features) throws MLException {

		int columnSize = features.get(0).size();

		int rowSize = features.size();

		ArrayList<Integer> zeroVarianceFeatureIndices = new ArrayList<Integer>();

		for (int eachFeature = 0; eachFeature < columnSize; eachFeature++) {
			double[] feature = new double[rowSize];

			for (int eachRow = 0; eachRow < rowSize; eachRow++) {
				feature[eachRow] = features.get(eachRow).get(eachFeature);
			}

			double eachVariance = new BasicStatistics(MinMaxScaler.minMaxScaling(feature)).getStandardDeviation();

			// Indices are collected in ascending order. The remover's shifting depends on that
			// order.
			if (eachVariance == 0) {
				zeroVarianceFeatureIndices.add(eachFeature);
			}
		}

		return zeroVarianceFeatureIndices;
	}

	
	/**
	 * @param features Training features fed to the decision tree
	 * @param zeroVarianceFeatureIndices Array list of index of zero variance
	 *                                   features that needs to be removed from the
	 *                                   feature set
	 * @return Features after removing all the zero variance features
	 */
	public ArrayList<ArrayList<Double>> zeroVarianceFeaturesRemover(ArrayList<ArrayList<Double>> features,
			ArrayList<Integer> zeroVarianceFeatureIndices) {

		ArrayList<Integer> featureIndices = (ArrayList<Integer>) zeroVarianceFeatureIndices.clone();
		// The caller's rows stay as they are
		features = features.stream().map(ArrayList<Double>::new).collect(Collectors.toCollection(ArrayList::new));

		// When a feature is removed from a row, every following feature shifts one
		// position to the left, so the remaining indices are decremented after each
		// removal
		for (int eachZeroVarianceIndexer = 0; eachZeroVarianceIndexer < featureIndices
				.size(); featureIndices = featureIndices.stream().mapToInt(i -> i - 1).boxed()
						.collect(Collectors.toCollection(ArrayList::new)), eachZeroVarianceIndexer++) {
			// An int primitive, so ArrayList.remove(int) removes by position rather than by value.
			final int eachZeroVarianceIndex = featureIndices.get(eachZeroVarianceIndexer);
			for (int eachRow = 0; eachRow < features.size(); eachRow++) {
				// For example, indices [1, 3] on row [a, b, c, d, e]: removing 1 gives [a, c, d,
				// e], then 3 shifts to 2 and removes d, giving [a, c, e].
				features.get(eachRow).remove(eachZeroVarianceIndex);
			}
		}

		return features;
	}

	
	/**
	 * 
	 * @return The root node of the tree
	 */
	protected TreeNode getTreeRoot() {
		return treeRoot;
	}

	
	/**
	 * Setting the root node of the tree
	 * 
	 * @param treeRoot
	 * @return dTreeBuilder
	 */
	protected DecisionTreeBuilder TreeNode(TreeNode treeRoot) {
		// Replaces the stored root and returns this builder for chaining.
		this.treeRoot = treeRoot;
		return this;
	}
	

}
