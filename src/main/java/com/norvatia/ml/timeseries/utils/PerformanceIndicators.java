package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes every metric once in the constructor; the getters only return the stored values. When
 * either the actuals or the fitted part of the estimate has zero variance, leps stays 0.0, aicc
 * and bic stay positive infinity and all prediction margins are 0.
 */
public class PerformanceIndicators {
	
	/**
	 * Map for Confidence Intervals & coefficients of standard deviation
	 */
	private static final Map<Double, Double> INTERVAL_MULTIPLIERS = new PerformanceIndicatorsClosure();

	/**
	 * Instants 
	 */
	private int instants = 0;

	/**
	 * Hyperparameter Count
	 */
	private int hyperparameterCount = 0;
	
	/**
	 * Root Mean Square Error
	 */
	private double rmse = Double.POSITIVE_INFINITY;
	
	/**
	 * RMSE for comparison.
	 */
	private double rmseForComparison = Double.POSITIVE_INFINITY;
	
	/**
	 * Mean Absolute Percentage Deviation
	 */
	private double mapd = Double.POSITIVE_INFINITY;

	/**
	 * Weighted Mean Absolute Percentage Deviation 
	 */
	private double wmapd = Double.POSITIVE_INFINITY;

	/**
	 * Absolute Error of Probability Distribution
	 */
	private double leps = 0.0;


	/**
	 * Corrected Akaike Information Criterion
	 */
	private double aicc = Double.POSITIVE_INFINITY;

	/**
	 * Bayesian Information Criterion
	 */
	private double bic = Double.POSITIVE_INFINITY;
	
	/**
	 * Deviation of Confidence Intervals
	 */
	private double normalizedStdev = 0.0;

	/**
	 * Confidence Margins
	 */
	private JSONObject confidenceMargins = null;

	/**
	 * Step wise Prediction Margins
	 */
	private JSONObject predictionMargins = null;
	
	/**
	 * Flat Prediction Margins.
	 */
	private JSONObject flatPredictionMargins = null;

	/**
	 * Creates a model performance indicators.
	 * 
	 * @param timeSeries Actual time-series data
	 * @param estimate Estimated data, which may include prediction(s).
	 * @param seasonalModel Whether model supports seasonality or not
	 * @param modelParameters Number of model parameters
	 * 
	 * @throws MLException If Either Time Series Data Estimate is invalid
	 * @throws MLException If Length of estimate and time-series data are incompatible
	 * @throws MLException If Time-Series data fails the pre-check
	 * 
	 */
	public PerformanceIndicators(double[] timeSeries, double[] estimate, boolean seasonalModel, int modelParameters) throws MLException {

		// Error if Estimate is shorter than Time-series.
		if (estimate.length < timeSeries.length) 
			throw new MLException("estimate length should be at least that of timeSeries", null);

		// Check finite-ness of the data.
		TimeSeriesUtils.preCheckFiniteness(estimate, 0.0);

		// Set Instants in the time-series 
		this.instants = timeSeries.length;
		
		// Set Hyperparameter Count
		this.hyperparameterCount = modelParameters;

		// Error Metrics
		this.rmse = 0.0;
		// These fields accumulate raw sums in the loop and are divided and rounded only after it.
		this.mapd = 0.0;
		this.wmapd = 0.0;
		
		// Local Variables
		double error = 0.0;
		double sumOfActuals = 0.0;
		double likelihood = 0.0; // log-likelihood
		
		// Create Statistics Instances
		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		// Only the first instants values of the estimate describe the fit; the forecast tail is
		// excluded from its statistics.
		BasicStatistics estimateStatistics = new BasicStatistics(Arrays.copyOf(estimate, instants));

		// Flat if either side is flat. The distributions are built only otherwise, since
		// NormalDistribution rejects a standard deviation of zero.
		boolean zeroVariance = timeSeriesStatistics.isZeroVariance() ? true : estimateStatistics.isZeroVariance();
		NormalDistribution timeSeriesDistribution = null;
		NormalDistribution estimateDistribution = null;
		
		if(!zeroVariance) {
			timeSeriesDistribution = new NormalDistribution(timeSeriesStatistics.getMean(), timeSeriesStatistics.getStandardDeviation());
			estimateDistribution = new NormalDistribution(estimateStatistics.getMean(), estimateStatistics.getStandardDeviation());
		}
		
		// Base line mean and standard deviation
		double actualsMean = timeSeriesStatistics.getMean();
		// Taken from the fitted part only; it sets the likelihood band and the normalized
		// deviation.
		double estimateStdev = estimateStatistics.getStandardDeviation();
		
		// Standard Error
		double standardError = 0.0;

		// Find all Error Metrics
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			// Sum of actual values to find WMAPD.
			sumOfActuals += timeSeries[eachInstant];
			// Error is estimate minus actual, so over-estimates are positive.
			error = estimate[eachInstant] - timeSeries[eachInstant];
			// Despite the name, this is the sum of squared deviations of the actuals from their
			// mean, the denominator of stdErrorFactor.
			standardError += Math.pow(timeSeries[eachInstant] - actualsMean, 2);

			// RMSE
			rmse += error * error;

			// MAPD
			mapd += Math.abs(error / timeSeries[eachInstant]);

			// WMAPD
			wmapd += Math.abs(error);
			
			// LEPS: Only if Not Zero-Variance
			if(!zeroVariance)
				leps += Math.abs(timeSeriesDistribution.cumulativeProbability(timeSeries[eachInstant]) - estimateDistribution.cumulativeProbability(estimate[eachInstant]));
			
			// Likelihood only if not zero-variance.
			if(!timeSeriesStatistics.isZeroVariance() && !estimateStatistics.isZeroVariance())
				likelihood += Math.log(timeSeriesDistribution.probability(estimate[eachInstant] - estimateStdev, estimate[eachInstant] + estimateStdev));
		}
		
		// Until here rmse holds the sum of squared errors. The MSE is rounded to four decimals and
		// this rounded value feeds the prediction sigmas.
		double mse = MathUtils.fourDecimalFormat(rmse / instants);

		
		// Keep a copy of the MSE for further processing.
		this.rmseForComparison = rmse / instants;
		// Rounded
		this.rmse = MathUtils.fourDecimalFormat(Math.sqrt(this.rmseForComparison));
		// An actual of zero makes MAPD infinite. Example: absolute percentage errors summing to
		// 0.3 over 3 instants give 10.0.
		this.mapd = MathUtils.fourDecimalFormat((mapd / instants) * 100);
		// Example: absolute errors 1, 2, 1 against actuals 10, 10, 20 give 4 / 40 * 100 = 10.0;
		// the abs keeps the result positive when actuals sum negative.
		this.wmapd = MathUtils.fourDecimalFormat(Math.abs(wmapd / sumOfActuals * 100));		

		// LEPS: Only if Not Zero-Variance
		if(!zeroVariance)
			this.leps = MathUtils.fourDecimalFormat(leps / instants);
		
		// AICc and BIC only where a likelihood was measured: neither the series nor the estimate is flat
		if(!zeroVariance) {
			
			// Degrees of Freedom
			int dF2 = instants - modelParameters - 1;
			
			// AICc
			this.aicc = MathUtils.fourDecimalFormat((2 * (modelParameters - likelihood) + ((2.0 * modelParameters * (modelParameters + 1)) / (dF2 == 0 ? 1 : dF2))));
		
			// BIC // Lower the better.
			this.bic = MathUtils.fourDecimalFormat((modelParameters * Math.log(instants) - 2 * likelihood));
		}
		
		// Compute Normalized Deviation of time-series
		int forecastPoints = estimate.length - instants;
		// Example: an estimate deviation of 2 over 16 instants gives 0.5.
		this.normalizedStdev = estimateStdev / Math.sqrt(instants);
		// Everything in estimate beyond instants is forecast; with no forecast points the arrays
		// are empty and the margins become empty JSON arrays.
		double[] predictionStdev = new double[forecastPoints];
		double[] flatPredictionStdev = new double[forecastPoints];
		double stdErrorFactor = 0.0;
		double predictionSigma = 0.0;
		double flatPredictionSigma = 0.0;
		
		// Estimate only if not zero-variance.
		if(!zeroVariance) {
			for(int eachPrediction=0;eachPrediction < forecastPoints; eachPrediction++) {
				
				// Calculate the standard error factor.
				stdErrorFactor = Math.pow(estimate[instants + eachPrediction] - actualsMean, 2) / standardError;
				// The step variance grows with horizon h = eachPrediction + 1 as mse * (h +
				// stdErrorFactor). Example: mse 4 and factor 0 give 2 at step 1 and 4 at step 4.
				predictionSigma = Math.sqrt(mse * (eachPrediction + 1 + stdErrorFactor));
				// The flat variant keeps h at 1 for every step, so it stays at 2 in that example.
				flatPredictionSigma = Math.sqrt(mse * (1 + stdErrorFactor));
				
				// Non-finite sigmas become 0, so every margin is a finite number.
				predictionStdev[eachPrediction] = Double.isFinite(predictionSigma) ? predictionSigma : 0.0;
				flatPredictionStdev[eachPrediction] = Double.isFinite(flatPredictionSigma) ? flatPredictionSigma : 0.0;
			}
		}
		
		// Store Confidence Margins
		this.confidenceMargins = new JSONObject();
		this.predictionMargins = new JSONObject();
		// Keys are the Double confidence levels passed through String.valueOf, so a level of 95
		// would read "95.0". Each margin is the deviation times that level's multiplier, rounded
		// to two decimals.
		this.flatPredictionMargins = new JSONObject();
		
		// Store Statistical Prediction Intervals.
		for(Double eachConfidenceLevel : INTERVAL_MULTIPLIERS.keySet()) { 
			
			// Confidence Interval
			this.confidenceMargins.put(String.valueOf(eachConfidenceLevel),
					MathUtils.twoDecimalFormat(normalizedStdev * INTERVAL_MULTIPLIERS.get(eachConfidenceLevel)));

			// Prediction Interval
			this.predictionMargins.put(String.valueOf(eachConfidenceLevel),
					new JSONArray(org.apache.commons.math3.linear.MatrixUtils.createRealVector(predictionStdev).mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel))
							.mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray()));

			// Flat Prediction Interval.
			this.flatPredictionMargins.put(String.valueOf(eachConfidenceLevel),
					new JSONArray(org.apache.commons.math3.linear.MatrixUtils.createRealVector(flatPredictionStdev).mapMultiply(INTERVAL_MULTIPLIERS.get(eachConfidenceLevel))
							.mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray()));
		}
		
	}
	
	/**
	 * Getter for Hyperparameter Count.<br>
	 * Used in fetching effective degrees of freedom.
	 * 
	 * @return Hyperparameter Count
	 */
	public int getHyperparameterCount() {
		return hyperparameterCount;
	}

	/**
	 * Getter for 'RMSE'
	 * 
	 * @return RMSE
	 */
	public double getRMSE() {
		return this.rmse;
	}
	
	/**
	 * Getter for 'RMSE for comparison'
	 * 
	 * @return RMSE for comparison
	 */
	public double getRMSEForComparison() {
		return rmseForComparison;
	}

	/**
	 * Getter for 'MAPD'
	 * 
	 * @return MAPD
	 */
	public double getMAPD() {
		return this.mapd;
	}

	/**
	 * Getter for 'MAPD Based Accuracy'
	 * 
	 * @return MAPD Based Accuracy
	 */
	public double getMAPDBasedAccuracy() {
		// The absolute value folds errors above 100 back: a MAPD of 120 and one of 80 both give
		// 20.
		return Math.abs(100 - this.mapd);
	}

	/**
	 * Getter for 'WMAPD'
	 * 
	 * @return WMAPD
	 */
	public double getWMAPD() {
		return this.wmapd;
	}

	/**
	 * Getter for 'WMAPD Based Accuracy'
	 * 
	 * @return WMAPD Based Accuracy
	 */
	public double getWMAPDBasedAccuracy() {
		return Math.abs(100 - this.wmapd);
	}

	/**
	 * Getter for 'LEPS'
	 * 
	 * @return LEPS
	 */
	public double getLEPS() {
		return this.leps;
	}

	/**
	 * Getter for 'LEPS Based Accuracy'
	 * 
	 * @return LEPS Based Accuracy
	 */
	public double getLEPSBasedAccuracy() {
		// With a flat series or estimate leps stays 0.0, so this yields 100.
		return (1 - this.leps) * 100;
	}
	
	/**
	 * Getter for 'AICc'
	 * 
	 * @return AICc
	 */
	public double getAICc() {
		return this.aicc;
	}

	/**
	 * Getter for 'BIC'
	 * 
	 * @return BIC
	 */
	public double getBIC() {
		return this.bic;
	}
	
	/**
	 * Getter for 'Normalized Deviation'.
	 * 
	 * @return Normalized Deviation
	 */
	public double getNormalizedStdev() {
		return this.normalizedStdev;
	}
	
	/**
	 * Getter for 'Confidence Margins'
	 * 
	 * @return Confidence Margins
	 */
	public JSONObject getConfidenceMargins() {
		return confidenceMargins;
	}
	
	/**
	 * Getter for 'Prediction Margins'
	 * 
	 * @return Prediction Margins
	 */
	public JSONObject getPredictionMargins() {
		return predictionMargins;
	}
	
	/**
	 * Getter for flat 'prediction margins'
	 * 
	 * @return Flat Prediction Margins
	 */
	public JSONObject getFlatPredictionMargins() {
		return flatPredictionMargins;
	}

	/**
	 * Getter for 'Forecast Quality'.
	 * 
	 * @return Forecast Quality
	 */
	public ForecastQuality getForecastQuality() {

		double lepsBasedAccuracy = getLEPSBasedAccuracy();
		
		// Below 30 is POOR, 30 up to below 80 ACCEPTABLE, 80 and above GOOD. Example: leps 0.25
		// gives 75, ACCEPTABLE.
		if(lepsBasedAccuracy < 30)
			return ForecastQuality.POOR;
		
		if(lepsBasedAccuracy < 80)
			return ForecastQuality.ACCEPTABLE;
			
		return ForecastQuality.GOOD;
	}
	
	/**
	 * Computes the 'Root Mean Square Error' between given actual data and the estimated data.
	 * 
	 * @param timeSeries Actual Data.
	 * @param estimate Estimated Data.
	 * 
	 * @return RMSE
	 * 
	 * @throws MLException If both time-series and estimate have different number of instants.
	 */
	public static final double computeRMSE(double[] timeSeries, double[] estimate) throws MLException {
		
		// Check for Compatibility
		// Will throw exception automatically.
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
		
		int seriesInstants = timeSeries.length;
		
		// Compute RMSE from data.
		double mse = 0.0;
		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++)
			mse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);

		// Not rounded, unlike getRMSE.
		return Math.sqrt(mse / seriesInstants);
	}
	
	/**
	 * Computes the 'Mean Square Error' between given actual data and the estimated data.
	 * 
	 * @param timeSeries Actual Data.
	 * @param estimate Estimated Data.
	 * 
	 * @return MSE
	 * 
	 * @throws MLException If both time-series and estimate have different number of instants.
	 */
	public static final double computeMSE(double[] timeSeries, double[] estimate) throws MLException {
		
		// Check for Compatibility
		// Will throw exception automatically.
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
		
		int seriesInstants = timeSeries.length;
		
		// Compute MSE from data.
		double mse = 0.0;
		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++)
			mse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);

		return mse / seriesInstants;
	}
	
	/**
	 * Computes the 'Adjusted R Squared' for the actual vs estimated time-series data.
	 * @param timeSeries Actual Data.
	 * @param estimate Estimated Data.
	 * @param parameters Number of model parameters.
	 * 
	 * @return Adjusted R Squared
	 * 
	 * @throws MLException If both time-series and estimate have different number of instants.
	 */
	public static final double computeAdjustedRSquared(double[] timeSeries, double[] estimate, int parameters) throws MLException {
		
		// Get R Squared
		double rSquared = computeRSquared(timeSeries, estimate);
		
		// Sample Size
		int seriesInstants = timeSeries.length;
		
		// Get Adjusted R²
		return 1 - ((seriesInstants - 1) * (1 - rSquared) / (seriesInstants - parameters - 1));
	}
	
	/**
	 * Computes the 'Coefficient of Determination' between given actual data and the estimated data.<br>
	 * 	
	 * RSquared = 1 - (SS Residuals / SS Total)
	 * </br>
	 * <ul>
	 * 	<li> Key assumption is that the model is linear. </li>
	 *  <li> It's a statistical measure of how close the data are to the fitted regression line. </li>
	 * 	<li> It is also known as the coefficient of multiple determination for multiple regression. </li>
	 * </ul>
	 * 
	 * @param timeSeries Actual Data.
	 * @param estimate Estimated Data.
	 * 
	 * @return R², or positive infinity if the actual data has zero variance.
	 * 
	 * @throws MLException If both time-series and estimate have different number of instants.
	 */
	public static final double computeRSquared(double[] timeSeries, double[] estimate) throws MLException {
	
		// Check for Compatibility
		// Will throw exception automatically.
		TimeSeriesUtils.checkTotalInstants(timeSeries, estimate);
		
		int seriesInstants = timeSeries.length;

		// Compute R square from data.
		double sse = 0.0;
		double sst = 0.0;
		
		BasicStatistics basicStatistics = new BasicStatistics(timeSeries);
		
		// A flat actual series has SST of zero; positive infinity is returned instead of dividing.
		if(basicStatistics.isZeroVariance())
			return Double.POSITIVE_INFINITY;
		
		// Baseline Mean
		double baseLineMean = basicStatistics.getMean();
		
		// SST, SSE
		for (int eachInstant = 0; eachInstant < seriesInstants; eachInstant++) {

			sse += Math.pow(estimate[eachInstant] - timeSeries[eachInstant], 2);
			sst += Math.pow(timeSeries[eachInstant] - baseLineMean, 2);
		}
		
		// Example: SSE 2 and SST 8 give 0.75; an estimate worse than the mean gives a negative
		// value.
		return 1 - (sse / sst);
	}

	/**
	 * Estimates the log-likelihood of each point in the estimate, w.r.t timeSeries.
	 * 
	 * @param timeSeries Input time-series
	 * @param estimate Estimated values of the time-series
	 * 
	 * @return Log Likelihood of the time-series
	 * 
	 * @throws MLException if time-series data cannot be converted into a probability distribution. 
	 */
	public static double computeLogLikelihood(double[] timeSeries, double[] estimate) throws MLException {
		
		// Initiate Likelihood
		double logLikelihood = 0.0;
		int sampleSize = timeSeries.length;
		// A flat series returns 9999 in place of a likelihood, since no normal distribution can be
		// built for it.
		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		
		// If time-series has no variance, then one cannot estimate likelihood
		if(timeSeriesStatistics.isZeroVariance())
			return 9999;
		
		// Normal probability density of the given time-series
		NormalDistribution timeSeriesDistribution = 
				new NormalDistribution(timeSeriesStatistics.getMean(), timeSeriesStatistics.getStandardDeviation());
		
		// Only the first timeSeries.length estimate values are read, so estimate must be at least
		// that long.
		for (int eachInstant = 0; eachInstant < sampleSize; eachInstant++)
			logLikelihood += timeSeriesDistribution.logDensity(estimate[eachInstant]);

		return logLikelihood;
	}
}
