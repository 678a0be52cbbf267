/*
 * Plain holder for one variable's index, lag sum, lag maximum, lag list and related feature
 * indices; the fields are public and each setter returns this, so values can be set in a chain.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

public class VariableLags {
	/**
	 * No field is derived from another here, so sumOfLags and maxOfLags hold only what the caller
	 * sets, not values computed from lags.
	 */
	public int variableIndex;
	public int sumOfLags;
	public int maxOfLags;
	public int[] lags;
	public int[] eachFeatureRelationIndices;

	public int getVariableIndex() {
		return variableIndex;
	}

	public VariableLags setVariableIndex(int variableIndex) {
		this.variableIndex = variableIndex;
		return this;
	}

	public int getSumOfLags() {
		return sumOfLags;
	}

	public VariableLags setSumOfLags(int sumOfLags) {
		this.sumOfLags = sumOfLags;
		return this;
	}

	public int getMaxOfLags() {
		return maxOfLags;
	}

	public VariableLags setMaxOfLags(int maxOfLags) {
		this.maxOfLags = maxOfLags;
		return this;
	}

	public int[] getLags() {
		return lags;
	}

	public VariableLags setLags(int[] lags) {
		this.lags = lags;
		return this;
	}

	public int[] getEachFeatureRelationIndices() {
		return eachFeatureRelationIndices;
	}

	public VariableLags setEachFeatureRelationIndices(int[] eachFeatureRelationIndices) {
		this.eachFeatureRelationIndices = eachFeatureRelationIndices;
		return this;
	}
}
