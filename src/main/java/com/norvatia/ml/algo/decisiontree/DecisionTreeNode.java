package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

/**
 * 
 * These are tree nodes that is part of the build tree and determine how the
 * path should be taken for each input record.
 *
 */
public abstract class DecisionTreeNode {

	/**
	 * Indexes the feature layout the tree was built on, which excludes any columns removed as
	 * constant.
	 */
	private int featureIndex;
	private double threshold;
	/**
	 * Holds the start value (-1 or negative infinity) until a split is found.
	 */
	private double qualityOfDecision;

	/**
	 * 
	 * @param parentNode     target values of the node being split
	 * @param leftChildNode  target values of the left side of the split
	 * @param rightChildNode target values of the right side of the split
	 * @return qualityOfDecision
	 * @throws MLException
	 */
	public abstract double qualityOfDecision(ArrayList<Double> parentNode, ArrayList<Double> leftChildNode,
			ArrayList<Double> rightChildNode) throws MLException;

	
	/**
	 * @return feature index
	 */
	protected int getFeatureIndex() {
		return featureIndex;
	}

	
	/**
	 * Set the index of the feature.
	 * 
	 * @param featureIndex feature index.
	 * @return current decision tree node
	 */
	protected DecisionTreeNode setFeatureIndex(int featureIndex) {
		this.featureIndex = featureIndex;
		return this;
	}

	/**
	 * @return threshold value
	 */
	protected double getThreshold() {
		return threshold;
	}

	/**
	 * Set the threshold value of the split criteria.
	 * 
	 * @param threshold numeric value
	 * @return the decision tree node
	 */
	protected DecisionTreeNode setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	
	/**
	 * @return quality of decision
	 */
	public double getQualityOfDecision() {
		return qualityOfDecision;
	}

	
	/**
	 * Set the quality of decision made at a tree node.
	 * 
	 * @param qualityOfDecision quality of the decision made.
	 * @return {@link DecisionTreeNode}
	 */
	public DecisionTreeNode setQualityOfDecision(double qualityOfDecision) {
		this.qualityOfDecision = qualityOfDecision;
		return this;
	}

}
