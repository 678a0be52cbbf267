package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.Serializable;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.StatUtils;

/**
 * It is a helper class performing statistics operation on data frames.
 */
public class BasicStatistics implements Serializable
{
	private static final long		serialVersionUID			= 1L;
	private static final double		ZERO_VARIANCE_ERROR			= 0.025;
	private int						population;						// n
	private double					mean;							// Mean
	private double					variance;
	private int						maxDigits					= 0;

	/**
	 * Default constructor - It will create variables with default values if not set.
	 */
	public BasicStatistics()
	{

	}

	/**
	 * This constructor will calculate basic statistics on data frames provided.
	 * 
	 * @param inputArray
	 *            on which operations are to be performed.
	 * @throws MLException
	 *             if it is called with empty or null input array.
	 */
	public BasicStatistics(double[] inputArray) throws MLException
	{
		if (inputArray == null)
		{
			throw new MLException("inputArray cannot be null ! ", null);
		}
		else if (inputArray.length == 0)
		{
			throw new MLException("inputArray is empty ! ", null);
		}
		else
		{
			// Nothing changes until the input has at least one element. The loop below starts at
			// index 1, so a single value leaves the mean at that value and the variance at 0.
			population = inputArray.length;
			if (population == 1)
			{
				mean = inputArray[0];
				variance = 0.0;
			}

			// The first element's digit count seeds maxDigits, and the loop widens it as longer
			// decimals appear.
			maxDigits = getCountOfDecimalDigits(inputArray[0]);

			mean = inputArray[0];
			variance = 0.0;
			double previousMean = 0, previousVariance = 0;
			for (int index = 1; index < population; index++)
			{
				previousMean = mean;
				previousVariance = variance;
				// The running mean and sample variance are updated one element at a time. For {2,
				// 4} the mean becomes (2*1+4)/2 = 3 and the variance (0*0 + (4-3)*(4-2))/1 = 2,
				// the sample variance of the pair.
				mean = ((mean * index + inputArray[index]) / (index + 1));

				// Correction max digits
				int currentDigit = getCountOfDecimalDigits(inputArray[index]);
				// The mean goes through MathUtils.formatDouble with the larger digit count before
				// the variance step, so the variance uses the formatted mean.
				mean = MathUtils.formatDouble(mean, Math.max(maxDigits, currentDigit));

				variance = (((index - 1) * previousVariance + (inputArray[index] - mean) * (inputArray[index] - previousMean)) / index);

				if (currentDigit > maxDigits)
				{
					maxDigits = currentDigit;
				}

			}
		}

	}

	/**
	 * This method is to update variance, standard deviation and mean of the data frames arriving one after another.
	 * 
	 * @param currentValue
	 *            double value of current incoming data frame.
	 */
	public void updateStatistics(double currentValue)
	{
		double previousMean = mean;
		// Same recurrence as the constructor, but the mean is not passed through formatDouble and
		// maxDigits is not updated. With population 2, mean 3, variance 2 and value 6, the mean
		// becomes (6+6)/3 = 4 and the variance (2 + 2*3)/2 = 4.
		mean = ((mean * population + currentValue) / (population + 1));
		// With no earlier values the variance starts at 0. Both updates read the old count, so
		// population may only grow after them.
		variance = population == 0 ? 0.0 : (((population - 1) * variance + (currentValue - mean) * (currentValue - previousMean)) / population);
		population++;
	}

	/**
	 * This method calculates how much the mean would change, in percent, if the given data frame were added.
	 * 
	 * @param currentValue
	 *            double value of current incoming data frame
	 * @return an integer deviation percentage
	 */
	public int getDeviationPercentage(double currentValue)
	{
		double currentMean = (mean * population + currentValue) / (population + 1);
		double changeInMean = Math.abs(mean - currentMean);
		// With mean 10 over 4 values, adding 20 gives a mean of 12, so (2/10)*100 = 20. The cast
		// truncates, a negative mean gives a negative result, and a mean of 0 makes the division
		// Infinity or NaN before the cast.
		return (int) (changeInMean / mean * 100);
	}

	/**
	 * This method calculates Upper threshold for a data frame, which helps in deciding an affected or non affected data
	 * frame.
	 * 
	 * @param severityFactor
	 *            based on which threshold of a data frame is calculated.
	 * @return double value of upper threshold of a data frame.
	 */

	public double getUpperThreshold(double severityFactor)
	{
		// At zero variance the spread is 2.5% of |mean|, so mean 100 with severity 2 gives 105. If
		// the mean is also 0, both thresholds equal 0.
		return (mean + severityFactor * (isZeroVariance() ? Math.abs(mean) * ZERO_VARIANCE_ERROR : getStandardDeviation()));
	}

	/**
	 * This method calculates Lower threshold for a data frame, which helps in deciding an affected or non affected data
	 * frame.
	 * 
	 * @param severityFactor
	 *            based on which threshold of a data frame is calculated.
	 * @return double value of lower threshold of a data frame.
	 */
	public double getLowerThreshold(double severityFactor)
	{
		return (mean - severityFactor * (isZeroVariance() ? Math.abs(mean) * ZERO_VARIANCE_ERROR : getStandardDeviation()));
	}

	/**
	 * This method provides mean of arrived data frames
	 * 
	 * @return mean of data frames arrived till now.
	 */
	public double getMean()
	{
		return mean;
	}

	/**
	 * This method provides variance of arrived data frames
	 * 
	 * @return variance of data frames arrived till now.
	 */
	public double getVariance()
	{
		return variance;
	}

	/**
	 * This method provides standard deviation of arrived data frames
	 * 
	 * @return standard deviation of data frames arrived till now.
	 */
	public double getStandardDeviation()
	{
		return Math.sqrt(variance);
	}

	/**
	 * This method helps in determining whether the variance of given data frame is zero or not
	 * 
	 * @return true or false depending upon variance of given data frame.
	 */
	public boolean isZeroVariance()
	{
		// This is an exact comparison, so any tiny nonzero variance left by rounding counts as
		// non-zero.
		if (variance == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * This Mean Centre signal subtracts its mean from every point in the signal object. After mean centre every point
	 * in the signal represents a change from the overall signal average.
	 * 
	 * @param inputArray
	 *            on which mean centre operation is to be done.
	 */
	public void meanCenteredSignal(double[] inputArray) {
		// Overwrites the caller's array in place, using the mean as it is now.
		int signalDimension = inputArray.length;
		for (int eachIndex = 0; eachIndex < signalDimension; eachIndex++) {
			inputArray[eachIndex] = (inputArray[eachIndex]) - (mean);
		}
	}
	
	/**
	 * It will return count of decimal digits of a given value.
	 * 
	 * @param value
	 *            of type double
	 * @return integer count of decimal digits.
	 */
	public static int getCountOfDecimalDigits(double value)
	{
		int digits = 0;

		String firstValue = Double.toString(value);
		if (firstValue.contains("E"))
		{
			// In scientific form BigDecimal gives "1.0E-5" a scale of 6. Large values such as
			// "1.0E10" give a negative scale, which is clamped to 0.
			digits = Math.max(0, new java.math.BigDecimal(firstValue).scale());
		}
		else
		{
			// Whole numbers still count one digit, since Double.toString writes 5 as "5.0". NaN
			// and Infinity contain no '.', so index 1 throws ArrayIndexOutOfBoundsException.
			digits = firstValue.split("\\.")[1].length();
		}
		return digits;
	}
	
	/**
	 * It will return the contextual significance score for the last element of the array.
	 * 
	 * @param datapoints is double [] containing datapoints in an array. The last element is used to generate score on.
	 * @return contextual significance score for last datapoint
	 */
	public static double getContextualSignificance(double[] datapoints) {
				
		double significance = 0;
		
		// Every element except the last forms the reference distribution, and the last element is
		// scored against it.
		int distributionSize = datapoints.length - 1;
		
		double mean = StatUtils.mean(datapoints, 0, distributionSize);
		// StatUtils.variance with a supplied mean gives the bias-corrected sample variance over
		// the first distributionSize elements.
		double stdev = Math.sqrt(StatUtils.variance(datapoints, mean, 0, distributionSize));
		
		// With no spread, including a single reference value, the score is 0 whatever the last
		// value is.
		if (stdev == 0) {
			return 0;
		}

		NormalDistribution distribution = new NormalDistribution(mean, stdev);
		
		// The result is a cumulative probability in [0,1]. The reference {1,2,3} has mean 2 and
		// standard deviation 1, so a last value of 4 scores about 0.977.
		significance = distribution.cumulativeProbability(datapoints[distributionSize]);

		return significance;
	}	

}
