package com.norvatia.ml.algo.anomalydetection.boxplot;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * Outliers algorithm is mainly based on classical Box Plot.
 */
public class BoxPlot 
{ 
	/* ML process can be started with atleast "5" and above observations */
	protected static final int MIN_OBSERVATIONS = 5;
	
	/* default whisker coefficient (Tukey) */
	protected static final double TUKEY_WHISKER_COEFFICIENT = 1.5d;
	
	/* default notch confidence coefficient */
	protected static final double CONFIDENCE_COEFFICIENT = 1.58d;
	
	
	public QueryResult boxPlot(double[] data, boolean isMedianInclusive) throws MLException 
	{
		return boxPlot(data, TUKEY_WHISKER_COEFFICIENT, TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}
	
	public QueryResult boxPlot(double[] data, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, boolean isMedianInclusive) throws MLException 
	{
		return boxPlot(data, lowerWhiskerCoefficient, upperWhiskerCoefficient, CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}

	/**
	 * Sorts data in place, which reorders the caller's array.
	 */
	public QueryResult boxPlot(double[] data, double lowerWhiskerCoefficient, double upperWhiskerCoefficient, double notchConfidenceCoefficient, boolean isMedianInclusive) throws MLException  
	{
		preCheck(data);
		
		int population = data.length;
		
		/* Half of the population */
		int halfSize = population/2;
		
		/* Sort samples in ascending order */
		Arrays.sort(data);
		
		// q0 and q4 start as the minimum and maximum. The scans below replace them with the first
		// value inside each fence.
		double q0 = data[0], q4 = data[population-1], q2 = median(data), q1 = 0, q3 = 0;		
		
		if(isMedianInclusive)
		{
			q1 = median(Arrays.copyOfRange(data, 0, halfSize + (population % 2 == 0 ? 0 : 1)));
			q3 = median(Arrays.copyOfRange(data, halfSize, population));
		}
		else
		{
			q1 = median(Arrays.copyOfRange(data, 0, halfSize));
			q3 = median(Arrays.copyOfRange(data, halfSize + (population % 2 == 0 ? 0 : 1), population));
		}
		
		/* InterQuartile Range */
		double interQuartileRange = q3 - q1;
		
		/* Calculate whiskers */		
		double lowerWhiskerMargin = (lowerWhiskerCoefficient * interQuartileRange), upperWhiskerMargin = (upperWhiskerCoefficient * interQuartileRange);
				
		/* Notch margin calculation */
		double notchMargin = (notchConfidenceCoefficient * interQuartileRange)/Math.sqrt(population);
		
		/* Notch line values projected on the boxplot */
		double lowerNotch = q2 - notchMargin, upperNotch = q2 + notchMargin;			
		
        // Example: q1 = 2 and q3 = 6 give an IQR of 4. With 1.5 on both sides the fences are -4
        // and 12.
        double Q0_estimate = q1 - lowerWhiskerMargin, Q4_estimate = q3 + upperWhiskerMargin, scanPoint = 0d;
        
        ArrayList<Double> outliersList = new ArrayList<Double>();
        
        /*
         * Looping stops at the half of 'data' length to 
         * avoid redundancy check between q0 to q1 and q3 to q4
         */
        for(int eachIndexFromQ0=0;eachIndexFromQ0<halfSize;eachIndexFromQ0++)
        {
            scanPoint = data[eachIndexFromQ0];
            // A value equal to the fence is not an outlier. Values below it are added in ascending
            // order.
            if(data[eachIndexFromQ0] >= Q0_estimate)
            {
                q0 = scanPoint;
                break;
            }
            outliersList.add(scanPoint);
        }
        
        
        /*
         * Looping stops at the half of 'data' length to 
         * avoid redundancy check between q0 to q1 and q3 to q4
         */
        for(int eachIndexFromQ4=population-1;eachIndexFromQ4>halfSize;eachIndexFromQ4--)
        {
			scanPoint = data[eachIndexFromQ4];
            // Index halfSize itself is never scanned here. High outliers are added from the top
            // down, so they follow the low ones in descending order.
            if(scanPoint <= Q4_estimate)
            {
                q4 = scanPoint;
                break;
            }
            outliersList.add(scanPoint);
        }
        
        double[] outliers = outliersList.stream().mapToDouble(Double::doubleValue).toArray();
        
		/* Return results */
		return new QueryResult(q0, q1, q2, q3, q4, interQuartileRange, lowerWhiskerMargin, upperWhiskerMargin, notchMargin, lowerNotch, upperNotch, outliers);
	} 

	private double median(double[] data) 
	{
		int population = data.length;
		
		/* Median is average sum of 2 boundary values in even list */
		return population % 2 == 0 ? ((data[(population/2)] + data[(population/2) - 1])/2d) : data[(population/2)];
	}
	
    /* 
     * Calculate the midmean of the array. 
     */
	public double midMean(double[] data) 
	{
        int nOfSamples = data.length;        
		// Works on a copy so the caller's array keeps its order.
		data = data.clone();
		Arrays.sort(data);
        int chunk = nOfSamples / 4; // count of first 1/4 th elements
        double weight = 1d;
        if (nOfSamples % 4 != 0) 
        {
            // The fractional part of a quarter scales the two boundary values. For 10 values,
            // chunk is 2 and weight is 0.5, so indexes 2 and 7 count half.
            weight = 1d - ((nOfSamples / 4d) - chunk);
            data[chunk] *= weight;
            data[nOfSamples - chunk - 1] *= weight;
        }

        // The denominator is the kept count minus the two trimmed boundary fractions. For 10
        // values it is 6 - 2 + 1 = 5, and for 5 values it is 3 - 2 + 1.5 = 2.5. An empty array
        // gives 0/0, which is NaN.
        return Arrays.stream(data, chunk, nOfSamples - chunk).sum() / ((nOfSamples - chunk - 1 - chunk + 1) - 2d + 2 * weight);
    }
    
    /* 
     * Calculate the mode of the array. On ties the value that first reaches the highest count wins.
     */
    public double mode(double[] data) 
    {
        // Keys are boxed Doubles, so NaN matches NaN while 0.0 and -0.0 count as different keys.
        // An empty array returns 0.
        Map<Double, Integer> countMap = new HashMap<>();
        int maxCount = 0;
        double mode = 0d;
        for (double value : data) 
        {
            countMap.put(value, countMap.getOrDefault(value, 0) + 1);
            int count = countMap.get(value);
            if (count > maxCount) 
            {
                maxCount = count;
                mode = value;
            }
        }

        return mode;
    }
    
	private void preCheck(double[] data) throws MLException  
	{
		if(data == null)
			throw new MLException(StatusCode.BAD_REQUEST, "data cannot be null !", null);
		
		// The message text repeats the value of MIN_OBSERVATIONS, so change both together.
		if(data.length < MIN_OBSERVATIONS)
			throw new MLException(StatusCode.BAD_REQUEST, "data should have at least 5 entries !", null);
	}

}
