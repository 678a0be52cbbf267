package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

	/**
	 * Base for the forest builders; randomForestBuilder fills the trees, the scores and the
	 * zero-variance indices that randomForestQuery later relies on.
	 */
	public abstract class RandomForest {
	List<TreeNode> randomForest = new ArrayList<>();
	/**
	 * Stays null until a build has run; queries pass it on so the same feature columns are
	 * removed.
	 */
	ArrayList<Integer> zeroVarianceFeatureIndices = null;
	double classificationAccuracy;
	double regressionRMSE;
	double outOfBagClassificationAccuracy;
	double outOfBagregressionRMSE;
	/**
	 * Number of feature columns before zero-variance columns are removed.
	 */
	int featureSize;
	 /**
	   * @param data
	   * @param algorithmParameters
	   * @return An Object of type RandomForest
	   * @throws MLException
	   */
	 public abstract RandomForest  randomForestBuilder(LabelledData data,AlgorithmParameters algorithmParameters) throws MLException;
	 /**
	   * @param queryFeatures
	   * @param randomForestTrees
	   * @return  ArrayList of predicted target of type Double
	   * @throws MLException
	   */
	 public abstract   ArrayList<Double>  randomForestQuery(ArrayList<ArrayList<Double>> queryFeatures , RandomForest randomForestTrees) throws MLException;
	 /**
	   * Keeps in the forest the trees that could be built; a tree that could not be built or scored is null.
	   * @param trees the trees built, one a slot
	   * @return the slots of the trees kept
	   * @throws MLException when no tree could be built
	   */
	 int[] keepBuiltTrees(TreeNode[] trees) throws MLException {
		// Slots are kept in index order, e.g. trees [t0, null, t2] give [0, 2].
		int[] built = IntStream.range(0, trees.length).filter(each -> trees[each] != null).toArray();
		if (built.length == 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "No tree of the forest could be built !", null);
		}
		// Appends to the forest list, after any trees it already holds.
		IntStream.of(built).forEach(each -> randomForest.add(trees[each]));
		return built;
	 }
	 /**
	   * @return the mean of the values in the slots of the trees kept
	   */
	 static double meanOfBuilt(double[] values, int[] built) {
		// Only the kept slots count, so the scores in failed slots do not affect the mean: values
		// [0.9, 0, 0.7] with built [0, 2] give 0.8.
		return MathUtils.mean(IntStream.of(built).mapToDouble(each -> values[each]).toArray());
	 }
	  /**
	   * @return List of type TreeNode
	   */
	  public List<TreeNode> getRandomForest() {
			return randomForest;
		}
	  /**
	   * @param randomForest 
	   * @return  Object of RandomForest
	   */
	  public RandomForest setRandomForest(List<TreeNode> randomForest) {
			this.randomForest = randomForest;
			return this;
		}
	  /**
	  * @return A double value of Classification Accuracy
	  */
	  public double getClassificationAccuracy() {
		return classificationAccuracy;
	}
	  
	  /**
	    * @param classificationAccuracy
	    * @return  Object of RandomForest
	    */
	public RandomForest setClassificationAccuracy(double classificationAccuracy) {
		this.classificationAccuracy = classificationAccuracy;
		return this;
	}
	
	  /**
	  * @return A double value of Regression RMSE
	  */
	public double getRegressionRMSE() {
		return regressionRMSE;
	}
	 /**
	    * @param regressionRMSE
	    * @return Object of RandomForest
	    */
	public RandomForest setRegressionRMSE(double regressionRMSE) {
		this.regressionRMSE = regressionRMSE;
		return this;
	}
	  /**
	  * @return A double value of out-of-bag Classification Accuracy
	  */
	public double getOutOfBagClassificationAccuracy() {
		return outOfBagClassificationAccuracy;
	}
	 /**
	    * @param outOfBagClassificationAccuracy
	    * @return  Object of RandomForest
	    */
	public RandomForest setOutOfBagClassificationAccuracy(double outOfBagClassificationAccuracy) {
		this.outOfBagClassificationAccuracy = outOfBagClassificationAccuracy;
		return this;
	}
	 /**
	  * @return A double value of out-of-bag Regression RMSE
	  */
	public double getOutOfBagregressionRMSE() {
		return outOfBagregressionRMSE;
	}
	 /**
	    * @param outOfBagregressionRMSE
	    * @return  Object of RandomForest
	    */
	public RandomForest setOutOfBagregressionRMSE(double outOfBagregressionRMSE) {
		this.outOfBagregressionRMSE = outOfBagregressionRMSE;
		return this;
	}
	  /**
	   * @return An integer value of number of features in feature matrix
	   */
	public int getFeatureSize() {
		return featureSize;
	}
  	 /**
  	* @param featureSize
	    * @return  Object of RandomForest
	    */
	public RandomForest setFeatureSize(int featureSize) {
		this.featureSize = featureSize;
		return this;
	}
	  /**
	 * @return List of Type Integer
	 */
	public ArrayList<Integer> getZeroVarianceFeatureIndices() {
		return zeroVarianceFeatureIndices;
	}

	 /**
	 * @param zeroVarianceFeatureIndices  passing the list in which the features having no variance are added
	 * @return the RandomForest object
	 */
	public RandomForest setZeroVarianceFeatureIndices(ArrayList<Integer> zeroVarianceFeatureIndices) {
		this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
		return this;
	}
	
}
