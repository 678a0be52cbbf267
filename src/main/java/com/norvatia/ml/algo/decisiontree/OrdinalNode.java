package com.norvatia.ml.algo.decisiontree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This is definition for classification tree in decision tree.
 *
 */

public class OrdinalNode extends DecisionTreeNode {

	/**
	 * Information gain of the split, based on entropy
	 */
	@Override
	public double qualityOfDecision(ArrayList<Double> parentNode, ArrayList<Double> leftChildNode,
			ArrayList<Double> rightChildNode) {

		// Share of the parent's rows on each side, e.g. 1 and 3 of 4 rows give 0.25 and 0.75.
		double numberOfLeftChild = ((double) leftChildNode.size()) / parentNode.size();

		double numberOfRightChild = ((double) rightChildNode.size()) / parentNode.size();

		return entropy(parentNode)
				- (numberOfLeftChild * entropy(leftChildNode) + numberOfRightChild * entropy(rightChildNode));
	}

	/**
	 * Base 2 entropy of the given target values
	 * @param treeNode target values of a node
	 * @return Entropy
	 */
	private double entropy(ArrayList<Double> treeNode) {

		HashMap<Double, Integer> freqMap = new HashMap<Double, Integer>();

		for (int eachValue = 0; eachValue < treeNode.size(); eachValue++) {
			Double eachArrayValue = treeNode.get(eachValue);

			if (freqMap.containsKey(eachArrayValue)) {
				freqMap.put(eachArrayValue, freqMap.get(eachArrayValue) + 1);

			} else {
				freqMap.put(eachArrayValue, 1);
			}
		}

		double[] probability = new double[freqMap.size()];

		double treeNodeSize = treeNode.size();
		
		int indexer = 0;

		for (Map.Entry<Double, Integer> eachHashmapKey : freqMap.entrySet()) {

			// Each count is at least 1, so no probability is 0 and the logarithm stays finite.
			probability[indexer] = ((double) eachHashmapKey.getValue()) / treeNodeSize;

			indexer++;
		}
		
		double entropy = 0d;
		
		for (double eachprobability: probability) {
			// For example, [1, 1, 2, 2] gives -(0.5 * -1 + 0.5 * -1) = 1 bit. A single class gives
			// 0.
			entropy = entropy + (eachprobability * ((Math.log(eachprobability))/Math.log(2)));
		}
		
		return -entropy;
	}

}
