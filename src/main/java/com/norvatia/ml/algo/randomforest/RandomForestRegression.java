/*
 * Builds and queries a regression random forest. Training first drops zero-variance columns. It
 * then grows each tree in parallel on a bootstrap sample drawn with replacement and scores it by
 * RMSE on both its out-of-bag rows and its own sample. The forest's metrics are the means of these
 * per-tree RMSEs. Queries drop the same stored columns, ask every tree for a prediction and
 * average the trees per point.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.algo.decisiontree.DTreeParameters;
import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

public class RandomForestRegression extends RandomForest {
  /**
   * @purpose To build a regression Decision Tree for every tree of the Random Forest.<br>
   */
  @Override
  public RandomForest randomForestBuilder(LabelledData data, AlgorithmParameters algorithmParameters)
      throws MLException {
    // The feature count is taken from the first row before zero-variance columns are removed, so
    // it is the width a caller's query rows must have.
    this.featureSize = data.getFeatures().get(0).size();
    ArrayList<Double> target = data.getTarget();
    int numTrees = ((RandomForestParameters) algorithmParameters).getNumTrees();
    TreeNode[] randomForest = new TreeNode[numTrees];

    // Zero-variance column indices are found once on the full data and removed before any
    // bootstrapping; the same indices are saved for queries.
    DecisionTreeBuilder zeroVarianceRemover = new DecisionTreeBuilder();
    ArrayList<Integer> zeroVarianceFeatureIndices =
        zeroVarianceRemover.zeroVarianceFIdxRetreiever(data.getFeatures());
    ArrayList<ArrayList<Double>> features =
        zeroVarianceRemover.zeroVarianceFeaturesRemover(
            data.getFeatures(), zeroVarianceFeatureIndices);

    double[] oobAccuracy = new double[numTrees];
    double[] trainingPointsRMSE = new double[numTrees];
    // Each parallel task writes only slot numTreesBuilt of randomForest, oobAccuracy and
    // trainingPointsRMSE, so tasks never write the same element.
    IntStream.range(0, numTrees)
        .parallel()
        .forEach(
            numTreesBuilt -> {
              try {
                // Draws n indices with replacement from 0..n-1 and counts draws per point; for n=4
                // and draws [2,0,2,3] the counts are [1,0,2,1], so point 1 is out-of-bag.
                int[] randomSampleIndexGenerator = randomIndexGenerator(target.size());
                int[] count_of_repition = new int[target.size()];
                for (int eachIndexIterator = 0;
                    eachIndexIterator < target.size();
                    eachIndexIterator++) {
                  count_of_repition[randomSampleIndexGenerator[eachIndexIterator]]++;
                }
                ArrayList<ArrayList<Double>> oobFeatures = new ArrayList<ArrayList<Double>>();
                ArrayList<Double> oobTarget = new ArrayList<Double>();
                // Rows never drawn become the out-of-bag set, which scores the tree on data it was
                // not trained on.
                for (int oobIndex = 0; oobIndex < target.size(); oobIndex++) {
                  if (count_of_repition[oobIndex] == 0) {
                    oobFeatures.add(features.get(oobIndex));
                    oobTarget.add(target.get(oobIndex));
                  }
                }
                ArrayList<ArrayList<Double>> bootstrappedFeatures =
                    new ArrayList<ArrayList<Double>>();
                ArrayList<Double> bootstrappedTarget = new ArrayList<Double>();
                // The bootstrap lists keep draw order and repeats; with the draws above, the tree
                // trains on rows 2, 0, 2, 3.
                for (int bootstrapIndex = 0; bootstrapIndex < target.size(); bootstrapIndex++) {
                  bootstrappedFeatures.add(features.get(randomSampleIndexGenerator[bootstrapIndex]));
                  bootstrappedTarget.add(target.get(randomSampleIndexGenerator[bootstrapIndex]));
                }
                // minSampleSplit, maxDepth and targetType are copied from the forest parameters
                // into a per-tree parameter object and read back to build the tree.
                DecisionTreeBuilder treeBuilder = new DecisionTreeBuilder();
                DTreeParameters dtreeParameters = new DTreeParameters();
                dtreeParameters.setMinSampleSplit(
                    ((RandomForestParameters) algorithmParameters).getMinSampleSplit());
                dtreeParameters.setMaxDepth(
                    ((RandomForestParameters) algorithmParameters).getMaxDepth());
                dtreeParameters.setTargetType(
                    ((RandomForestParameters) algorithmParameters).getTargetType());
                TreeNode eachDTree =
                    treeBuilder.dTreeBuilder(
                        dtreeParameters.getTargetType(),
                        bootstrappedFeatures,
                        bootstrappedTarget,
                        dtreeParameters.getMinSampleSplit(),
                        dtreeParameters.getMaxDepth());
                randomForest[numTreesBuilt] = eachDTree;
                // oobAccuracy stores regressionRMSE on the out-of-bag rows, while
                // trainingPointsRMSE stores it on the tree's own bootstrap rows.
                oobAccuracy[numTreesBuilt] =
                    treeBuilder.regressionRMSE(
                        oobTarget,
                        treeBuilder.query(
                            eachDTree, dtreeParameters.getTargetType(), oobFeatures));
                trainingPointsRMSE[numTreesBuilt] =
                    treeBuilder.regressionRMSE(
                        bootstrappedTarget,
                        treeBuilder.query(
                            eachDTree, dtreeParameters.getTargetType(), bootstrappedFeatures));
              } catch (MLException e) {
                randomForest[numTreesBuilt] = null; // a tree that could not be built or scored is left out
              }
            });

    // Forest-level metrics average the per-tree values only over the trees that keepBuiltTrees
    // reports as built.
    int[] built = keepBuiltTrees(randomForest);

    this.regressionRMSE = meanOfBuilt(trainingPointsRMSE, built);
    double oobRMSE = meanOfBuilt(oobAccuracy, built);
    // 9999.0 stands in when no out-of-bag RMSE could be computed
    this.outOfBagregressionRMSE = Double.isNaN(oobRMSE) ? 9999.0 : oobRMSE;
    // The stored indices let randomForestQuery drop the same columns from query rows.
    this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
    return this;
  }

  /**
   * Each call makes a new unseeded Random, so bootstrap samples differ between runs; size 0
   * returns an empty array.
   */
  public int[] randomIndexGenerator(int size) {
    int[] indices = new int[size];
    Random random = new Random();
    for (int eachRandomIndex = 0; eachRandomIndex < size; eachRandomIndex++) {
      indices[eachRandomIndex] = random.nextInt(size);
    }
    return indices;
  }

  @Override
  public ArrayList<Double> randomForestQuery(
      ArrayList<ArrayList<Double>> queryFeatures, RandomForest randomForest) throws MLException {
    // Dropping the stored zero-variance columns gives query rows the same width as the rows the
    // trees were built on.
    queryFeatures =
        new DecisionTreeBuilder()
            .zeroVarianceFeaturesRemover(queryFeatures, randomForest.getZeroVarianceFeatureIndices());
    return randomForestQuery(queryFeatures, randomForest.getRandomForest());
  }

  public ArrayList<Double> randomForestQuery(
      ArrayList<ArrayList<Double>> queryFeatures, List<TreeNode> randomForest) throws MLException {

    // Collects every tree's predictions for all points, then for point i gathers the i-th
    // prediction from each tree and takes their mean; for example, 2.0, 4.0 and 6.0 from three
    // trees give 4.0.
    ArrayList<ArrayList<Double>> dTreeQueries = new ArrayList<ArrayList<Double>>();
    for (TreeNode eachDTree : randomForest) {
      DecisionTreeBuilder dTreeQuery = new DecisionTreeBuilder();
      dTreeQueries.add(
          dTreeQuery.query(eachDTree, DecisionTreeBuilder.TargetType.CONTINUOUS, queryFeatures));
    }
    ArrayList<Double> randomForestQuery = new ArrayList<Double>();
    // The point count comes from the first tree's list, so an empty tree list throws
    // IndexOutOfBoundsException here.
    for (int i = 0; i < dTreeQueries.get(0).size(); i++) {
      ArrayList<Double> sampleQuery = new ArrayList<Double>();
      for (int j = 0; j < dTreeQueries.size(); j++) {
        sampleQuery.add(dTreeQueries.get(j).get(i));
      }
      randomForestQuery.add(new BasicStatistics(toArray(sampleQuery)).getMean());
    }

    return randomForestQuery;
  }

  private double[] toArray(ArrayList<Double> arraylistToArray) {
    // Each Double is unboxed, so a null element would throw NullPointerException.
    return arraylistToArray.stream().mapToDouble(i -> i).toArray();
  }
}
