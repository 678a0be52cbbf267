/*
 * Holds what one BoxPlot.boxPlot call derives from a sorted sample: the quartiles, the in-fence
 * extremes, the whisker and notch margins and the values outside the fences. BoxPlot fills every
 * field at once through the protected constructor. The protected setters each return this, so code
 * in the same package or a subclass can chain several changes. toJSON turns the current field
 * values into text for a QueryResponse.
 */
package com.norvatia.ml.algo.anomalydetection.boxplot;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse 
{
    /* Lowest non-outlier value */
      private double q0 = 0d;

    /* First quartile */
    private double q1 = 0d;

    /* Median (Q2) */
    private double q2 = 0d;

    /* Third quartile */
    private double q3 = 0d;

     /* Highest non-outlier value */
    private double q4 = 0d;
          
    /* Inter quartile range */
    private double interQuartileRange = 0d;

    /* Lower whisker margin */
    private double lowerWhiskerMargin = 0d;

     /* Upper whisker margin */
    private double upperWhiskerMargin = 0d;

    /* Notch margin */
    private double notchMargin = 0d;

    /* Lower notch */
    private double lowerNotch = 0d;

    /* Upper notch */
    private double upperNotch = 0d;
    
	/**
	 * BoxPlot puts the low outliers first in ascending order, then the high outliers in descending
	 * order, because it appends values while scanning inward from each end. With no outliers this
	 * is an empty array; it is null only if setOutliers(null) is called.
	 */
	private double[] outliers = null;
	
	
    /**
     * q0 is the first sorted value at or above q1 minus the lower whisker margin, found by
     * scanning the lower half; if no value there passes, it keeps the sample minimum. q4 is found
     * the same way, scanning down from the top.
     */
    protected QueryResult(double q0, double q1, double q2, double q3, double q4, double interQuartileRange, double lowerWhiskerMargin, double upperWhiskerMargin, double notchMargin, double lowerNotch, double upperNotch, double[] outliers) 
	{
		// Stores the caller's outliers array itself rather than a copy.
		this.q0 = q0;
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
		this.q4 = q4;
		this.interQuartileRange = interQuartileRange;
		// Each whisker margin is its coefficient times the IQR; with the default 1.5 and an IQR of
		// 4 it is 6, so the fences are q1 - 6 and q3 + 6.
		this.lowerWhiskerMargin = lowerWhiskerMargin;
		this.upperWhiskerMargin = upperWhiskerMargin;
		// With the default 1.58, an IQR of 4 and 16 samples, the notch margin is 1.58 * 4 / 4 =
		// 1.58, so a median of 10 gives notches at 8.42 and 11.58.
		this.notchMargin = notchMargin;
		this.lowerNotch = lowerNotch;
		this.upperNotch = upperNotch;
		this.outliers = outliers;
	}

	public double getQ0() 
	{
		return q0;
	}

	protected QueryResult setQ0(double q0) 
	{
		this.q0 = q0;
		return this;
	}

	public double getQ1() 
	{
		return q1;
	}

	protected QueryResult setQ1(double q1) 
	{
		this.q1 = q1;
		return this;
	}

	public double getQ2() 
	{
		return q2;
	}

	protected QueryResult setQ2(double q2) 
	{
		this.q2 = q2;
		return this;
	}

	public double getQ3() 
	{
		return q3;
	}

	protected QueryResult setQ3(double q3) 
	{
		this.q3 = q3;
		return this;
	}

	public double getQ4() 
	{
		return q4;
	}

	protected QueryResult setQ4(double q4) 
	{
		this.q4 = q4;
		return this;
	}

	public double getInterQuartileRange() 
	{
		return interQuartileRange;
	}

	protected QueryResult setInterQuartileRange(double interQuartileRange) 
	{
		this.interQuartileRange = interQuartileRange;
		return this;
	}

	public double getLowerWhiskerMargin() 
	{
		return lowerWhiskerMargin;
	}

	protected QueryResult setLowerWhiskerMargin(double lowerWhiskerMargin) 
	{
		this.lowerWhiskerMargin = lowerWhiskerMargin;
		return this;
	}

	public double getUpperWhiskerMargin() 
	{
		return upperWhiskerMargin;
	}

	protected QueryResult setUpperWhiskerMargin(double upperWhiskerMargin) 
	{
		this.upperWhiskerMargin = upperWhiskerMargin;
		return this;
	}

	public double getNotchMargin() 
	{
		return notchMargin;
	}

	protected QueryResult setNotchMargin(double notchMargin) 
	{
		this.notchMargin = notchMargin;
		return this;
	}

	public double getLowerNotch() 
	{
		return lowerNotch;
	}

	protected QueryResult setLowerNotch(double lowerNotch) 
	{
		this.lowerNotch = lowerNotch;
		return this;
	}

	public double getUpperNotch() 
	{
		return upperNotch;
	}

	protected QueryResult setUpperNotch(double upperNotch) 
	{
		this.upperNotch = upperNotch;
		return this;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it also show up in a later toJSON.
	 */
	public double[] getOutliers()
	{
		return outliers;
	}

	protected QueryResult setOutliers(double[] outliers) 
	{
		this.outliers = outliers;
		return this;
	}

	public JSONArray toJSON()
    {
        // Every number is stored as its String.valueOf text, not as a JSON number; outliers
        // becomes Arrays.toString text such as "[1.0, 9.5]", or "null" if the array is null.
        JSONObject jsonObject = new JSONObject()
                .put("Q0", String.valueOf(q0))
                .put("Q1", String.valueOf(q1))
                .put("Q2", String.valueOf(q2))
                .put("Q3", String.valueOf(q3))                
                .put("Q4", String.valueOf(q4))
                .put("interQuartileRange", String.valueOf(interQuartileRange))
                .put("lowerWhiskerMargin", String.valueOf(lowerWhiskerMargin))
                .put("upperWhiskerMargin", String.valueOf(upperWhiskerMargin))
                .put("notchMargin", String.valueOf(notchMargin))
                .put("lowerNotch", String.valueOf(lowerNotch))
                .put("upperNotch", String.valueOf(upperNotch))
                .put("outliers", Arrays.toString(outliers))
                ;

        // The single result object is wrapped in a one-element JSONArray.
        return new JSONArray().put(jsonObject);
    }
}
