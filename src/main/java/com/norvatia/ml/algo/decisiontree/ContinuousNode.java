/*
 * Scores a candidate split of a continuous target by variance reduction. Each list of target
 * values is unboxed into a primitive array and wrapped in BasicStatistics. The two children's
 * variances are weighted by their share of the parent's size and subtracted from the parent's
 * variance.
 */
package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;

/**
 * This class creates a Continuous Tree Node 
 */
public class ContinuousNode extends DecisionTreeNode {
    
    /*
    Calculate the variance reduction of a split: the parent's variance minus the
    size-weighted variances of the left and right child nodes.
     */
    @Override
    public double qualityOfDecision(ArrayList<Double> parentNode, ArrayList<Double> leftChildNode, ArrayList<Double> rightChildNode) throws MLException {

        // The weights are fractions of the parent size: with 3 of 4 values on the left, the weight
        // is 0.75. With an empty parent, the double division gives NaN or infinity rather than an
        // exception.
        double numberOfLeftChild = (double) leftChildNode.size() / parentNode.size();
        double numberOfRightChild = (double) rightChildNode.size() / parentNode.size();
        
        double[] parentNodearray = toArray(parentNode);
        double[] leftChildNodeArray = toArray(leftChildNode);
        double[] rightChildNodeArray = toArray(rightChildNode);
        BasicStatistics parent = new BasicStatistics(parentNodearray);
        BasicStatistics leftChild = new BasicStatistics(leftChildNodeArray);
        BasicStatistics rightChild = new BasicStatistics(rightChildNodeArray);
        // For example, parent variance 4 with weights 0.5/0.5 and child variances 1 and 3 gives 4
        // - (0.5 + 1.5) = 2. The result is positive when the children are more uniform than the
        // parent.
        return (parent.getVariance() - (numberOfLeftChild * leftChild.getVariance() + numberOfRightChild * rightChild.getVariance()));

    }
    
    @SuppressWarnings("Convert2MethodRef")
    private double[] toArray(ArrayList<Double> arraylist){
        // Each Double is unboxed, so a null element throws NullPointerException.
        return arraylist.stream().mapToDouble((i)-> i).toArray(); 
        }
    
    
    
}
