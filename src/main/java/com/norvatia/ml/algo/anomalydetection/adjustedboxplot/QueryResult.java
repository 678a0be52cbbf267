/*
 * Holds the figures of one adjusted box plot, fixed once through the protected constructor, and
 * turns them into a one-element JSON array whose object carries every figure as text.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** The adjusted box plot of a sample: its quartiles, skew-adjusted fences, notches and outliers. */
public class QueryResult implements QueryResponse 
{
	private final double medcouple;
	private final double q1;
	private final double q2;
	private final double q3;
	private final double lowerFence;
	private final double upperFence;
	private final double interQuartileRange;
	private final double notchMargin;
	private final double lowerNotch;
	private final double upperNotch;
	private final double[] outliers;

	/**
	 * Stores each argument as given, with no check that the figures agree with one another (for
	 * example, that lowerFence is at most upperFence); being protected, it lets only this package
	 * or subclasses build results.
	 */
	protected QueryResult(double medcouple, double q1, double q2, double q3, double lowerFence, double upperFence, double interQuartileRange,
			double notchMargin, double lowerNotch, double upperNotch, double[] outliers) 
	{
		this.medcouple = medcouple;
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
		this.lowerFence = lowerFence;
		this.upperFence = upperFence;
		this.interQuartileRange = interQuartileRange;
		this.notchMargin = notchMargin;
		this.lowerNotch = lowerNotch;
		this.upperNotch = upperNotch;
		this.outliers = outliers;
	}

	/**
	 * Returns the very array the constructor received, so a change made through it also shows in
	 * later toJSON output.
	 */
	public double[] getOutliers() 
	{
		return outliers;
	}

	@Override
	public JSONArray toJSON()
	{
		// Numbers go in as String.valueOf text, such as "2.5" or "NaN", and the outliers as one
		// Arrays.toString string, such as "[9.0, 12.5]", rather than as a JSON array.
		JSONObject jsonObject = new JSONObject()
				.put("medcouple", String.valueOf(medcouple))
				.put("Q1", String.valueOf(q1))
				.put("Q2", String.valueOf(q2))
				.put("Q3", String.valueOf(q3))
				.put("lowerFence", String.valueOf(lowerFence))
				.put("upperFence", String.valueOf(upperFence))
				.put("interQuartileRange", String.valueOf(interQuartileRange))
				.put("notchMargin", String.valueOf(notchMargin))
				.put("lowerNotch", String.valueOf(lowerNotch))
				.put("upperNotch", String.valueOf(upperNotch))
				.put("outliers", Arrays.toString(outliers));
		return new JSONArray().put(jsonObject);
	}
}
