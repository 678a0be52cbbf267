package com.norvatia.ml.algo.decisiontree;

/**
 * 
 * Leaf has target values as its node.
 *
 */

public class DecisionTreeLeaf {

	/**
	 * The class label for ordinal trees, or the mean target for continuous trees.
	 */
	private Double target;

	/**
	 * @return target value of the leaf which will be used in the classification and
	 *         regression
	 */
	protected Double getTarget() {
		return target;
	}

	/**
	 * @param target
	 * @return {@link DecisionTreeLeaf}
	 */
	protected DecisionTreeLeaf setTarget(Double target) {
		this.target = target;
		return this;
	}

}
