package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.utils.MinMaxScaler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * A utility for handling trend-lines in a time-series.<br>
 * Detrending and retrending way for time-series data with trend-lines.<br>
 * 
 * Trend is detected by fitting a linear model.<br>
 * 
 */
public class TrendHandler {
	
	/**
	 * Minimum Points required for fitting Linear Regression.<br>
	 */
	private static final int MIN_POINTS = 2;
	
	/**
	 * Minimum slope to be considered.<br>
	 * Below this, trend is not detected. 
	 */
	private static final double SLOPE_TOLERANCE = 1e-3;
	
	/**
	 * Minimum 'r-squared' considered for trend strength.<br>
	 */
	private static final double R_SQUARED_TOLERANCE = 0.1;
	
	/**
	 * Trend Detected or Not indicator.<br>
	 */
	private boolean trendDetected = false;
	
	/**
	 * Trend Direction<br>
	 * Positive if Up-trend<br>
	 * Negative if Down-trend<br>
	 */
	private double trendDirection = 0.0;
	
	/**
	 * Strength of trend.<br>
	 * Calculated as R-Squared value of fitting a linear model over the given time-series.
	 */
	private double trendStrength = 0.0;
	
	/**
	 * Slope of the fitted line.
	 */
	private double slope = 0.0;
	
	/**
	 * Intercept of the fitted line.
	 */
	private double intercept = 0.0;
	
	/**
	 * {@link MinMaxScaler} for deriving the trend information.
	 */
	private MinMaxScaler minMaxScaler = null;

	/**
	 * Constructs a {@link TrendHandler} instance.
	 * 
	 * @param refineTimeSeries Validated Instance of {@link RefineTimeSeries}.
	 * 
	 * @throws MLException If Detrending fails
	 */
	public TrendHandler(RefineTimeSeries refineTimeSeries) throws MLException {
		
		// Retrieve the refined time-series.
		double[] refinedTimeSeries = refineTimeSeries.getSeries();
		// A line needs at least two points, so MIN_POINTS is 2; this check runs before any
		// scaling.
		TimeSeriesUtils.preCheckSeries(refinedTimeSeries, MIN_POINTS);
		
		// Detect Trend and its characteristics.
		this.trendDiagnostics(refinedTimeSeries);
	}
	
	/**
	 * Constructs a {@link TrendHandler} instance.
	 * 
	 * @param refinedTimeSeries Validated time-series data. Will be scaled asis.
	 * 
	 * @throws MLException If time-series fails pre-checks
	 * @throws MLException If re-scaling fails
	 * @throws MLException If Trend Diagnostic fails.
	 */
	public TrendHandler(double[] refinedTimeSeries) throws MLException {

		// Check Minimum Data-points
		TimeSeriesUtils.preCheckSeries(refinedTimeSeries, MIN_POINTS);
		
		// Detect Trend and its characteristics.
		this.trendDiagnostics(Arrays.copyOf(refinedTimeSeries, refinedTimeSeries.length));
	}
	
	/**
	 * Constructs a {@link TrendHandler} instance for retrieving the trend characteristics of already scaled time-series.
	 * 
	 * @param refinedTimeSeries Scaled time-series for which the trend must be extracted. 
	 * @param scale Scaling indicator. Ensures to diverge from 'default constructor'.
	 * 
	 * @throws MLException If model fitting fails.
	 */
	public TrendHandler(double[] refinedTimeSeries, boolean scale) throws MLException {
		
		// Fit a regression line
		double[] coeffs = TimeSeriesUtils.simpleRegression(refinedTimeSeries);
		
		// Extract 'm' and 'c' from the line 'mx + c'
		this.slope = coeffs[1];
		// Index 0 of the fitted coefficients is the intercept and index 1 the slope. This
		// constructor never creates minMaxScaler, so only the WithoutScaling methods work on such
		// an instance; detrend(double[]) and retrend(double[]) would throw NullPointerException,
		// and trendDirection and trendStrength stay 0.0.
		this.intercept = coeffs[0];
		
		// Fix-up tolerance
		// If greater than a certain limit, then trend is detected.
		if(Math.abs(MathUtils.fourDecimalFormat(slope)) > SLOPE_TOLERANCE)
			this.trendDetected = true;
	}
	
	/**
	 * Scales the given time-series, fits a line over it and stores the trend characteristics.
	 * 
	 * @param refinedTimeSeries Validated time-series data.
	 * 
	 * @throws MLException If scaling or model fitting fails. 
	 */
	private void trendDiagnostics(double[] refinedTimeSeries) throws MLException {
		
		// Scale Time-Series.
		this.minMaxScaler = new MinMaxScaler(refinedTimeSeries);
		// The scaler is fitted on this same series and the line is fitted to the scaled values, so
		// the slope is per step in scaled units. The intercept is never stored on this path and
		// stays 0.0.
		double[] coeffs = TimeSeriesUtils.simpleRegressionWOprecheck(this.minMaxScaler.transform(refinedTimeSeries));
		
		// Fetch Parameters
		this.slope = coeffs[1];
		
		// Fix-up tolerance
		// If greater than a certain limit, then trend is detected.
		double rSquared = coeffs[2];
		// The slope must exceed 1e-3 in absolute value after fourDecimalFormat, so a slope of
		// exactly 0.001 is not a trend. Only the slope decides trendDetected. Direction and
		// strength below are also stored when r-squared alone exceeds 0.1, so they can be non-zero
		// with no trend detected.
		if(Math.abs(MathUtils.fourDecimalFormat(slope)) > SLOPE_TOLERANCE)
			this.trendDetected = true;
		
		// If trend is detected, then store relevant characteristics.
		if(Math.abs(MathUtils.fourDecimalFormat(slope)) > SLOPE_TOLERANCE || rSquared > R_SQUARED_TOLERANCE) {
			this.trendDirection = slope;
			this.trendStrength = rSquared;
		}
	}
	
	/**
	 * Performs detrending of the time-series using the parameters identified by the constructor while re-scaling.
	 * 
	 * @param timeSeries Time-series to be detrended.
	 * @return Scaled and de-trended time-series
	 */
	public double[] detrend(double[] timeSeries) {
		// Scaling comes first because the slope was fitted on scaled values. Unlike the
		// WithoutScaling variants, the slope is subtracted even when no trend was detected.
		return detrend(this.minMaxScaler.transform(timeSeries), this.slope);
	}
	
	/**
	 * Re-Trending with slope and intercept, while preserving the scale.
	 * 
	 * @param detrendedSeries Input De-trended time-series
	 * @return Re-trended time-series, or the input if no trend was detected
	 */
	public double[] retrendWithoutScaling(double[] detrendedSeries) {
		// With no trend detected, the same array instance is returned, not a copy.
		return this.trendDetected ? retrendWithIntercept(detrendedSeries, this.slope, this.intercept) : detrendedSeries;
	}
	
	/**
	 * De-trending the time-series with slope and intercept, while preserving Scale.
	 * 
	 * @param timeSeries Input Time-series
	 * @return De-trended time-series
	 */
	public double[] detrendWithoutScaling(double[] timeSeries) {
		return this.trendDetected ? detrendWithIntercept(timeSeries, this.slope, this.intercept) : timeSeries; 
	}
	
	/**
	 * Quick Trend Off <br>
	 * Removes only the slope component (no intercept), if a trend was detected. 
	 * 
	 * @param timeSeries Time-series with Trend
	 * @return Trend Off'ed Time-series
	 */
	public double[] detrendWithoutScalingAndIntercept(double[] timeSeries) {
		return this.trendDetected ? detrend(timeSeries, this.slope) : timeSeries; 
	}
	
	/**
	 * Performs re-trending for the given time-series.
	 * 
	 * @param detrendedSeries Input De-trended time-series
	 * @return Re-trended time-series
	 */
	public double[] retrend(double[] detrendedSeries) {
		// Steps run in reverse of detrend: add the slope back, then undo the scaling, so
		// retrend(detrend(x)) gives back x as far as the scaler inverts exactly.
		return this.minMaxScaler.inverseTransform(retrend(detrendedSeries, this.slope));
	}

	/**
	 * Static Method for Detrending with slope only.
	 * 
	 * @param timeSeries Input time-series
	 * @param slope Slope of the trend-line
	 * @return De-trended time-series
	 */
	public static final double[] detrend(double[] timeSeries, double slope) {
		
		// Instants are 1-based, so the first value is shifted by one slope. Example: [5, 5, 5]
		// with slope 2 gives [3, 1, -1]; retrend with the same slope restores [5, 5, 5].
		return IntStream.rangeClosed(1, timeSeries.length)
				.mapToDouble(eachInstant -> timeSeries[eachInstant - 1] - slope * eachInstant)
				.toArray();
	}
	
	/**
	 * Static Method for Re-Trending with slope only.
	 * 
	 * @param detrendedSeries Input De-trended time-series
	 * @param slope Slope of the trend-line
	 * @return Re-trended time-series
	 */
	public static final double[] retrend(double[] detrendedSeries, double slope) {
		
		return IntStream.rangeClosed(1, detrendedSeries.length)
				.mapToDouble(eachInstant -> detrendedSeries[eachInstant - 1] + slope * eachInstant)
				.toArray();
	}

	/**
	 * Static Method for Detrending with slope and intercept.
	 * 
	 * @param timeSeries Input time-series
	 * @param slope Slope of the trend-line
	 * @param intercept Intercept of the trend-line
	 * @return De-trended time-series
	 */
	public static final double[] detrendWithIntercept(double[] timeSeries, double slope, double intercept) {
		
		// Example: [5, 5, 5] with slope 2 and intercept 1 gives [2, 0, -2].
		return IntStream.rangeClosed(1, timeSeries.length)
				.mapToDouble(eachInstant -> timeSeries[eachInstant - 1] - (slope * eachInstant + intercept))
				.toArray();
	}
	
	/**
	 * Static Method for Re-Trending with slope and intercept.
	 * 
	 * @param detrendedSeries Input De-trended time-series
	 * @param slope Slope of the trend-line
	 * @param intercept Intercept of the trend-line
	 * @return Re-trended time-series
	 */
	public static final double[] retrendWithIntercept(double[] detrendedSeries, double slope, double intercept) {
		
		return IntStream.rangeClosed(1, detrendedSeries.length)
				.mapToDouble(eachInstant -> detrendedSeries[eachInstant - 1] + (slope * eachInstant + intercept))
				.toArray();
	}

	/**
	 * Getter for 'trend-detected' status.
	 * 
	 * @return Trend Detected or Not
	 */
	public boolean isTrendDetected() {
		return trendDetected;
	}

	/**
	 * Getter for 'trend-direction'.
	 * 
	 * @return Trend Direction
	 */
	public double getTrendDirection() {
		return trendDirection;
	}

	/**
	 * Getter for 'trend-strength'.
	 * 
	 * @return Trend Strength
	 */	
	public double getTrendStrength() {
		return trendStrength;
	}
}
