package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Outliers algorithm is mainly based on classical Box Plot and Adjusted
 * Box Plot (fences skewed by the medcouple).
 */
public class AdjustedBoxPlot 
{ 
	/* ML process can be started with atleast "5" and above observations */
	protected static final int MIN_OBSERVATIONS = 5;
	
	/* default whisker coefficient (Tukey) */
	protected static final double TUKEY_WHISKER_COEFFICIENT = 1.5d;
	
	/* default notch confidence coefficient */
	protected static final double CONFIDENCE_COEFFICIENT = 1.58d;
	
	
	public QueryResult adjustedBoxPlot(double[] samples, boolean isMedianInclusive) throws MLException 
	{
		return adjustedBoxPlot(samples, TUKEY_WHISKER_COEFFICIENT, TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}
	
	public QueryResult adjustedBoxPlot(double[] samples, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, boolean isMedianInclusive) throws MLException 
	{
		return adjustedBoxPlot(samples, lowerWhiskerCoefficient, upperWhiskerCoefficient, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}

	/**
	 * Sorts samples in place, so the caller's array comes back in ascending order. Every quartile,
	 * the medcouple and the outlier scan below rely on that order.
	 */
	public QueryResult adjustedBoxPlot(double[] samples, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, double notchConfidenceCoefficient, boolean isMedianInclusive) throws MLException  
	{
		if(samples == null)
			throw new MLException(StatusCode.BAD_REQUEST, "samples cannot be null", null);
		
		int nOfSamples = samples.length;
		if(nOfSamples < MIN_OBSERVATIONS)
			throw new MLException(StatusCode.BAD_REQUEST, "The number of samples should be atleast " + MIN_OBSERVATIONS, null);
		
		/* Half of the sample count */
		int halfSize = nOfSamples/2;
		
		/* Sort samples in ascending order */
		Arrays.sort(samples);
				
		double q1 = 0d, q2 = median(samples), q3 = 0d;
		if(isMedianInclusive)
		{
			// Inclusive halves share the middle value when the count is odd. For 1..5, q1 is the
			// median of 1,2,3, giving 2, and q3 is the median of 3,4,5, giving 4. The exclusive
			// branch gives 1.5 and 4.5. Even counts split the same way in both modes.
			q1 = median(Arrays.copyOfRange(samples, 0, halfSize + (nOfSamples % 2 == 0 ? 0 : 1)));
			q3 = median(Arrays.copyOfRange(samples, halfSize, nOfSamples));
		}
		else
		{
			q1 = median(Arrays.copyOfRange(samples, 0, halfSize));
			q3 = median(Arrays.copyOfRange(samples, halfSize + (nOfSamples % 2 == 0 ? 0 : 1), nOfSamples));
		}
		
		/* InterQuartile Range */
		double interQuartileRange = q3 - q1;
		
		/* Get Medcouple value (skewness) */
		double medcouple = getMedcouple(samples);
				
		double lowerFence = 0d, upperFence = 0d; 
		// A medcouple of 0 makes both exponentials 1, which leaves the plain Tukey fences. At 0.2
		// the upper margin grows by exp(0.6), about 1.82, and the lower margin shrinks by
		// exp(-0.8), about 0.45.
		if(medcouple >= 0)
		{
			lowerFence = q1 - (lowerWhiskerCoefficient * (Math.exp(-4d * medcouple)) * interQuartileRange);
			upperFence = q3 + (upperWhiskerCoefficient * (Math.exp(3d * medcouple)) * interQuartileRange);
		}
		else
		{
			lowerFence = q1 - (lowerWhiskerCoefficient * (Math.exp(-3d * medcouple)) * interQuartileRange);
			upperFence = q3 + (upperWhiskerCoefficient * (Math.exp(4d * medcouple)) * interQuartileRange);
		}
						
		/* Notch margin */
		double notchMargin = (notchConfidenceCoefficient * interQuartileRange)/Math.sqrt(nOfSamples);
		
		/* Notch line values projected on box plot */
		double lowerNotch = q2 - notchMargin;
		double upperNotch = q2 + notchMargin;
		
		/* Collecting outliers */
		ArrayList<Double> outliers = new ArrayList<>();
		
		// A value equal to a fence is kept. Outliers come out in ascending order.
		for(int eachSample=0;eachSample<nOfSamples;eachSample++)		
			if(samples[eachSample] < lowerFence || samples[eachSample] > upperFence)				
				outliers.add(samples[eachSample]);
		
		
		/* Return results */
		return new QueryResult(medcouple, q1, q2, q3, lowerFence, upperFence, interQuartileRange,
								notchMargin, lowerNotch, upperNotch, outliers.stream().mapToDouble(Double::doubleValue).toArray());						
	} 

	private double getMedcouple(double[] samples) 
	{
		return new Medcouple().evaluate(samples);		
	}
	
	/**
	 * Expects a sorted, non-empty array. The minimum of 5 samples keeps every half at least 2
	 * values long.
	 */
	private double median(double[] samples) 
	{
		int nOfSamples = samples.length;
		
		/* Median is average sum of 2 boundary values in even list */
		return nOfSamples % 2 == 0 ? ((samples[(nOfSamples/2)] + samples[(nOfSamples/2) - 1])/2d) : samples[(nOfSamples/2)];
	}
			
}
