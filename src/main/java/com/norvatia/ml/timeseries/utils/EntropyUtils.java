package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.StatisticsUtils;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Entropy calculation utilities for time-series data.
 */
public class EntropyUtils {
	
	/**
	 * Computes the entropy of a given time-series.<br>
	 * 
	 * Entropy is computed as SUM(p * log p) where 'p' is the normal distribution value of each point.<br>
	 * 
	 * @param timeSeries Input time-series data.
	 * 
	 * @return Entropy of the time-series, or positive infinity if the time-series fails the pre-check.
	 *  
	 * @throws MLException If time-series data is un-supported.
	 */
	public static final double entropy(double[] timeSeries) throws MLException {
		
		// Initialize
		double entropy = 0.0;
		
		// Pre-Check 'timeseries'
		if(TimeSeriesUtils.preCheckTimeSeries(timeSeries)) {
		
			// Estimate the normal distribution of the series.
			double[] probabilities = StatisticsUtils.normalDistribution(timeSeries);
		
			// Figure the entropy
			for (double eachProbability : probabilities)
				entropy += eachProbability * Math.log(eachProbability);
			
			// The sum of p log p is returned as is, without negation.
			return entropy;
		}
		
		// A series that fails the pre-check yields positive infinity rather than an exception.
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Enhanced Entropy Calculation algorithm that accounts for seasonality in data.<br>
	 * 
	 * Entropy of each complete season is computed and then the entropy of those entropies is returned.
	 * 
	 * @param timeSeries Input time-series
	 * @param frequency Seasonality period of the data.
	 * 
	 * @return Entropy of the input time-series accounting for periodicity.
	 * 
	 * @throws MLException If time-series data is un-supported.
	 */
	public static final double seasonBiasedEntropy(double[] timeSeries, int frequency) throws MLException {
		
		// Calculate the total seasons that can be completely fit into this data.
		int seasons = timeSeries.length / frequency;
		
		// Integer division drops a trailing partial season: length 10 with frequency 3 gives 3
		// seasons over indices 0 to 8, and index 9 is ignored. A frequency of 0 throws
		// ArithmeticException.
		double[] elementaryEntropies = new double[seasons];
		
		// Pick the elementary time-series for each season.
		for(int season=0;season < seasons; season++)
			elementaryEntropies[season] = entropy(Arrays.copyOfRange(timeSeries, season*frequency, season*frequency+frequency));
		
		// The per-season entropies form a new series; a season that failed the pre-check
		// contributes positive infinity to it.
		return entropy(elementaryEntropies);
	}
	
	/**
	 * Approximate Entropy (ApEn), a measure of the predictability of a data-set.<br>
	 * 
	 * High ApEn value indicates high amount variability or unpredictability.<br>
	 * Low ApEn means more similarity in data.<br>
	 * 
	 * @param timeSeries Input time-series
	 * @param frequency1 Window Length
	 * @param frequency2 Larger Window Length
	 * @param filteringLevel Sensitivity
	 * 
	 * @return Approximate Entropy of the data represented as a real value.
	 * 
	 * @throws MLException If the frequencies are equal or frequency1 is larger than frequency2.
	 */
	public static final double approximateEntropy(double[] timeSeries, int frequency1, int frequency2, double filteringLevel) throws MLException {

		// Additional Parameter Check.
		if(frequency1 == frequency2)
			throw new MLException("Frequencies must be distinct ! ", null);
			
		// frequency1 must be strictly smaller than frequency2.
		if(frequency1 > frequency2)
			throw new MLException ("Incompatible frequencies ! ", null);
		
		// Scale for Effectiveness.
		timeSeries = TimeSeriesUtils.minMaxScaling(timeSeries);
		
		// Scaling happens before embedding, so filteringLevel is measured against the scaled
		// values, not the raw ones.
		return scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency1), filteringLevel) - 
			   scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency2), filteringLevel);
	}
	
	/**
	 * Sample Entropy (SampEn), a variant of ApEn.<br>
	 * 
	 * Computed as the negative logarithm of the ratio of the scalar entropies of the two embeddings.<br>
	 * 
	 * @param timeSeries Input time-series. 
	 * @param frequency1 window length parameter 1
	 * @param frequency2 window length parameter 2
	 * @param filteringLevel sensitivity to data points. 
	 * 
	 * @return Entropy of the data as Real value.
	 * 
	 * @throws MLException If the frequencies are equal or frequency1 is larger than frequency2.
	 */
	public static final double sampleEntropy(double[] timeSeries, int frequency1, int frequency2, double filteringLevel) throws MLException {
		
		// Additional Parameter Check.
		if(frequency1 == frequency2)
			throw new MLException("Frequencies must be distinct ! ", null);
			
		if(frequency1 > frequency2)
			throw new MLException ("Incompatible frequencies ! ", null);
		
		// Scale for Effectiveness.
		timeSeries = TimeSeriesUtils.minMaxScaling(timeSeries);
		
		// Both scalar entropies are averages of logarithms of match fractions; the result is the
		// negative log of their ratio, with the larger window in the numerator.
		return -Math.log( scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency2), filteringLevel) / 
				         scalarEntropy(TimeSeriesUtils.embedding(timeSeries, frequency1), filteringLevel));
	}
	
	/**
	 * Obtained from Fourier Transform of the input signal. 
	 * 
	 * @param timeSeries Input time-series
	 * 
	 * @return Fourier Entropy
	 * 
	 * @throws MLException If Fourier Frequencies cannot be extracted from the input signal
	 */
	public static final double fourierEntropy(double[] timeSeries) throws MLException {
		
		// Initiate a Fourier Transform Utility.
		FourierTransform FFT = new FourierTransform(timeSeries);
		
		// Return the entropy
		return FFT.getEntropy();
	}

	
	/**
	 * Given a multi-dimensional data-set, computes the possibility of compressing.<br>
	 * 
	 * @param multivariateDataSet Input data-set
	 * @return Ratio of the rank of the data-set to its row count
	 * 
	 * @throws MLException If the data-set is null or has less than 3 rows.
	 */
	public static final double effortToCompress(RealMatrix multivariateDataSet) throws MLException {
		
		// Pre-checks for the data-set
		if(multivariateDataSet == null)
			throw new MLException("Multivariate data set given cannot be null ! ", null);
		
		// Example: 4 rows of rank 2 give 0.5; a lower ratio means more rows are linear
		// combinations of others.
		if(multivariateDataSet.getRowDimension() < 3)
			throw new MLException("Insufficient data to compress ! ", null);
		
		// Compute SVD of the matrix.
		SingularValueDecomposition svd = new SingularValueDecomposition(multivariateDataSet);
		
		// Estimate sparseness
		// Represents the extent of redundancy of data across rows.
		return (double) svd.getRank() / multivariateDataSet.getRowDimension();
	}

	/**
	 * Given an embedding (that was a result of 'embedding' function from TimeSeriesUtils).
	 * 
	 * @param embedding Embedding by successively lag correlation.
	 * @param filteringLevel Tolerance within which two entries are considered matching.
	 * 
	 * @return Scalar Entropy
	 */
	private static final double scalarEntropy(RealMatrix embedding, double filteringLevel) {
		
		// Variables
		int embeddings = embedding.getRowDimension();
		// To compute the amount of elements matching the predefined tolerance levels.
		int repetitions = 0; 
		double scalarEntropy = 0.0; 

		// Embedding matching for ApEn and SaEn computation.
		for (int eachRow = 0; eachRow < embeddings; eachRow++) {
			
			// Each row is compared with every row including itself, so with a positive
			// filteringLevel repetitions is at least 1.
			repetitions = 0;
			// Compare with every other row. 
			for (int evaluateRow = 0; evaluateRow < embeddings; evaluateRow++)
				
				// Compare if it matches the tolerance level.
				if (embedding.getRowVector(eachRow).getLInfDistance(embedding.getRowVector(evaluateRow)) < filteringLevel)
					repetitions += 1; // If yes, increment the value

			// Each row adds log(matches / rows) / rows. Example: 4 rows and 2 matches add log(0.5)
			// / 4. With filteringLevel at or below 0 no row matches, and the log becomes negative
			// infinity.
			scalarEntropy += Math.log((double) repetitions / embeddings) / embeddings;
		}
		
		return scalarEntropy;
	}
}
