/*
 * Model object that DTreeTrainer writes and DTreeQuery reads back through KryoWrapper. It holds
 * the root TreeNode, one training metric, the training feature count and the zero-variance feature
 * indices. Each constructor sets a different subset, and any metric it leaves unset stays 0.0.
 * DTreeQuery reads that 0.0 to mean the tree is not of that kind.
 */
package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;

public class DecisionTree {
    
    TreeNode decisionTreeRoot;
    double classificationAccuracy;
    double regressionRMSE;
    int noOfTrainFeatures;
    /**
     * Stays null when the no-argument constructor is used.
     */
    ArrayList<Integer> zeroVarianceFeatureIndices;
    
    public DecisionTree() {
    }

    /**
     * Classification form, in which regressionRMSE keeps its default 0.0.
     */
    public DecisionTree(TreeNode decisionTreeRoot, double classificationAccuracy, int noOfTrainFeatures, ArrayList<Integer> zeroVarianceFeatureIndices) {
        this.decisionTreeRoot = decisionTreeRoot;
        this.classificationAccuracy = classificationAccuracy;
        this.noOfTrainFeatures = noOfTrainFeatures;
        this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
    }

    /**
     * Regression form, in which classificationAccuracy stays 0.0. The different parameter order
     * gives it a signature distinct from the classification constructor.
     */
    public DecisionTree(double regressionRMSE, int noOfTrainFeatures, TreeNode decisionTreeRoot, ArrayList<Integer> zeroVarianceFeatureIndices) {
        this.decisionTreeRoot = decisionTreeRoot;
        this.regressionRMSE = regressionRMSE;
        this.noOfTrainFeatures = noOfTrainFeatures;
        this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
    }

    /**
     * noOfTrainFeatures stays 0 here, so DTreeQuery's width check rejects any non-empty query row
     * unless setNoOfTrainFeatures is called.
     */
    public DecisionTree(ArrayList<Integer> zeroVarianceIndices, TreeNode decisionTreeRoot) {
        this.decisionTreeRoot = decisionTreeRoot;
        this.zeroVarianceFeatureIndices = zeroVarianceIndices;
    }

    public TreeNode getDecisionTreeRoot() {
        return decisionTreeRoot;
    }

    public DecisionTree setDecisionTreeRoot(TreeNode decisionTreeRoot) {
        this.decisionTreeRoot = decisionTreeRoot;
        return this;
    }

    /**
     * These protected accessors are visible within the package, which is how DTreeQuery reads the
     * metrics and feature count.
     */
    protected double getClassificationAccuracy() {
        return classificationAccuracy;
    }

    protected DecisionTree setClassificationAccuracy(double classificationAccuracy) {
        this.classificationAccuracy = classificationAccuracy;
        return this;
    }

    protected double getRegressionRMSE() {
        return regressionRMSE;
    }

    protected DecisionTree setRegressionRMSE(double regressionRMSE) {
        this.regressionRMSE = regressionRMSE;
        return this;
    }

    protected int getNoOfTrainFeatures() {
        return noOfTrainFeatures;
    }

    protected DecisionTree setNoOfTrainFeatures(int noOfTrainFeatures) {
        this.noOfTrainFeatures = noOfTrainFeatures;
        return this;
    }

    public ArrayList<Integer> getZeroVarianceFeatureIndices() {
        return zeroVarianceFeatureIndices;
    }

    public DecisionTree setZeroVarianceFeatureIndices(ArrayList<Integer> zeroVarianceFeatureIndices) {
        this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
        return this;
    }
      
}
