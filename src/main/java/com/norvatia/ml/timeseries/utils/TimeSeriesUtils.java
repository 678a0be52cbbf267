/*
 * Static helpers for preparing time series and the forecasts made from them. The preCheck methods
 * either return true or throw an MLException with BAD_REQUEST, and the transforms call them before
 * doing any work. The Set-based businessHourHolidayOperations walks future time slots and keeps
 * only those on open days within business hours. Its String overload parses the holidays and hours
 * text and then delegates to it. The remaining helpers build lag embeddings, scale values, fit
 * lines against instants 1..n with commons-math, detrend and retrend, and take a sign-preserving
 * logarithm; no state is shared between calls.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.math.BigInteger;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONObject;

public class TimeSeriesUtils {
	
	/**
	 * Works on the caller's array in place. When fillWith is null, the first value that is NaN or
	 * infinite throws; otherwise every such value is overwritten with fillWith.
	 */
	public static final void preCheckFiniteness(double[] timeSeries, Double fillWith) throws MLException {
		int dimension = timeSeries.length;
		for(int each = 0; each < dimension; each++) {
			if(!Double.isFinite(timeSeries[each])) {
				if(fillWith == null)
					throw new MLException(StatusCode.BAD_REQUEST, "All entries have to be finite !", null);
				timeSeries[each] = fillWith;
			}
		}
	}

	/**
	 * The null and empty checks run first, so a null or empty series gets its own code (4020 or
	 * 4021) rather than the minimum-size code 4022.
	 */
	public static final boolean preCheckSeries(double[] series, int minimumSampleSize) throws MLException {
		if (series == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given series cannot be null ! ", null);

		if (series.length == 0)
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given series does not have any instants recorded ! ", null);

		if(series.length < minimumSampleSize)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, A series must have atleast " + minimumSampleSize + " instants recorded ! ", null);

		return true;
	}

	public static final boolean preCheckTimeSeries(double[] timeSeries) throws MLException {
		if (timeSeries == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given time series cannot be null ! ", null);

		if (timeSeries.length == 0)
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given time series does not have any instants recorded ! ", null);

		if(timeSeries.length < 5)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, A time series must have atleast 5 instants recorded ! ", null);

		return true;
	}

	public static final boolean preCheckTimeSeries(List<Double> timeSeries) throws MLException {
		if (timeSeries == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given time series cannot be null ! ", null);

		if (timeSeries.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given time series does not have any instants recorded ! ", null);

		// Are there sufficient samples to forecast ?
		if(timeSeries.size() < 5)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, A time series must have atleast 5 instants recorded ! ", null);

		return true;
	}

	/**
	 * Both lists must be non-null and non-empty, timeSeries must hold at least minimumSampleSize
	 * values, and the two sizes must match. The size-mismatch check runs last, so a short series
	 * reports 4022 even if the sizes also differ.
	 */
	public static final boolean preCheckTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, int minimumSampleSize) throws MLException {
		if(timestamps == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given timestamps cannot be null ! ", null);

		if(timeSeries == null)
			throw new MLException(StatusCode.BAD_REQUEST, "4020, Given timeSeries cannot be null ! ", null);

		if(timestamps.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given timestamps does not have any instants recorded ! ", null);

		if(timeSeries.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "4021, Given timeSeries does not have any samples recorded ! ", null);

		// Are there sufficient samples to forecast ?
		if(timeSeries.size() < minimumSampleSize)
			throw new MLException(StatusCode.BAD_REQUEST, "4022, Given timeSeries must have atleast " + minimumSampleSize + " instants recorded ! ", null);

		if(timestamps.size() != timeSeries.size())
			throw new MLException(StatusCode.BAD_REQUEST, "4023, Dimension mismatch, timestamps vs timeseries ! ", null);

		return true;
	}

	public static final void checkTotalInstants(double[] series1, double[] series2) throws MLException {
		if(series1.length != series2.length)
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Incompatible series pair ! ", null);
	}
	
	
	
	
	/**
	 * estimate holds the fitted training values followed by forecastPoints forecasts, and
	 * trainLength is where the forecasts begin. Slots are stepped one interval at a time after
	 * lastTimestamp. A closed slot is skipped and the loop index is decremented, so the same
	 * estimate moves to the next open slot. For example, with hourly slots, a last point at Friday
	 * 23:00 and SATURDAY,SUNDAY as holidays, 48 slots are skipped and estimate[trainLength] lands
	 * on Monday 00:00.
	 */
	public static JSONObject businessHourHolidayOperations (Set<DayOfWeek> holidays, 
			ZoneId zoneId, 
			int [] businessMinutes,
			int forecastPoints, 
			long lastTimestamp, 
			long interval, 
			double [] estimate)
	{
		int trainLength = estimate.length - forecastPoints, pointsSkipped = 0, minutes = 0, skippedBeforeLastPoint = 0;
		// week is in milliseconds (604,800,000). With a one-hour interval of 3,600,000 the gcd is
		// 3,600,000, so slotsUntilRepeat is 168.
		long timestamp = 0L, week = 7L * 24 * 60 * 60 * 1000;
		// Slots repeat their weekday and time of day after this many: once that many are closed in a row, none will open
		long slotsUntilRepeat = week / BigInteger.valueOf (interval).gcd (BigInteger.valueOf (week)).longValue ();
		LocalDateTime date = null;
		DayOfWeek day = null;
		JSONObject forecast = new JSONObject ();

		// The second condition ends the loop once a full weekly cycle of slots in a row has been
		// closed. In that case the result holds fewer than forecastPoints entries, for example
		// when every day is a holiday.
		for (int eachForecastPoint = 1; eachForecastPoint <= forecastPoints && pointsSkipped - skippedBeforeLastPoint < slotsUntilRepeat; eachForecastPoint++)
		{
			// Both placed points and skipped slots advance the clock, so the slots stay
			// consecutive multiples of interval.
			timestamp = lastTimestamp + (eachForecastPoint + pointsSkipped) * interval;
			date = LocalDateTime.ofInstant (Instant.ofEpochMilli (timestamp), zoneId);

			// Is holiday ?
			if (holidays != null)
			{
				day = date.getDayOfWeek ();

				if (holidays.contains (day))
				{
					pointsSkipped++;
					eachForecastPoint--; // the estimate goes to the next open slot
					continue;
				}
			}

			// Is under business hours too ?
			if (businessMinutes != null)
			{
				minutes = date.getHour () * 60 + date.getMinute ();

				// Both ends of the window are inclusive, in minutes since midnight. If the start
				// is after the end, every slot is closed and the loop stops through
				// slotsUntilRepeat.
				if (minutes < businessMinutes [0] || minutes > businessMinutes [1])
				{
					pointsSkipped++;
					eachForecastPoint--; // the estimate goes to the next open slot
					continue;
				}
			}

			// The key is the epoch-millisecond timestamp as a string.
			forecast.put (String.valueOf (timestamp), estimate [trainLength + eachForecastPoint - 1]);
			// Records the skip count at the last placement, so the condition at the top of the
			// loop counts only the current run of closed slots.
			skippedBeforeLastPoint = pointsSkipped;
		}

		return forecast;
	}
	
	
	
	
	/**
	 * Holidays are comma-separated DayOfWeek names matched case-insensitively. Business hours take
	 * the form HHMM-HHMM; for example, "0930-1730" becomes 570 and 1050 minutes. Both are parsed
	 * only when zoneId is given.
	 */
	public static JSONObject businessHourHolidayOperations (String holidaysString, 
			ZoneId zoneId, 
			String businessHoursString,
			int forecastPoints, 
			long lastTimestamp, 
			long interval, 
			double [] estimate)
	{
		HashSet <DayOfWeek> holidays = new HashSet <> ();
		// The array is created only when both a zone and an hours string are present, so a null
		// array tells the other overload to skip the hours filter.
		int [] businessMinutes = (zoneId != null && businessHoursString != null) ? new int [2] : null;

		if (zoneId != null)
		{
			// Holidays ?
			if (holidaysString != null)
			{
				String [] days = holidaysString.split (",");

				IntStream.range (0, days.length).forEach (n -> holidays.add (DayOfWeek.valueOf (days [n].toUpperCase ())));
			}

			// Business hours ?
			if (businessHoursString != null)
			{
				String [] hours = businessHoursString.split ("-");
				int hour = 0, minutes = 0;

				for (int eachHour = 0; eachHour < 2; eachHour++)
				{
					hour = Integer.parseInt (hours [eachHour].substring (0, 2));
					minutes = Integer.parseInt (hours [eachHour].substring (2, 4));

					businessMinutes [eachHour] = hour * 60 + minutes;
				}
			}
		}

		// Without a zone nothing is filtered, so any zone reads the dates
		return businessHourHolidayOperations (holidays, zoneId == null ? ZoneOffset.UTC : zoneId, businessMinutes, forecastPoints, lastTimestamp, interval, estimate);
	}

	/**
	 * Needs at least 5 values because of the precheck. A series shorter than embeddingDimension
	 * comes back as a single row. Otherwise there are n - d + 1 rows; with n=6 and d=3, the rows
	 * start at indices 0 through 3, each three values long.
	 */
	public static final RealMatrix embedding(double[] timeSeries, int embeddingDimension) throws MLException {

		TimeSeriesUtils.preCheckTimeSeries (timeSeries);

		if (timeSeries.length < embeddingDimension)
			return MatrixUtils.createRowRealMatrix (timeSeries);

		final int dimensionCounterPart = timeSeries.length - embeddingDimension + 1;

		// One row per lagged window of length embeddingDimension
		RealMatrix embedding = MatrixUtils.createRealMatrix (dimensionCounterPart, embeddingDimension);

		for (int eachDimension = 0; eachDimension < dimensionCounterPart; eachDimension++)
			embedding.setRowVector (eachDimension, MatrixUtils.createRealVector (Arrays.copyOfRange (timeSeries, eachDimension, eachDimension + embeddingDimension)));

		return embedding;
	}

	/**
	 * Min and max come from a sorted copy, so the input array is not reordered. A constant series
	 * gives all zeros, which avoids dividing by a zero range. For example, [2, 4, 6, 4, 2] scales
	 * to [0, 0.5, 1, 0.5, 0].
	 */
	public static final double[] minMaxScaling(double[] timeSeries) throws MLException {

		TimeSeriesUtils.preCheckTimeSeries (timeSeries);

		int timeSeriesLength = timeSeries.length;

		double[] sortedEvents = new double[timeSeriesLength];

		System.arraycopy (timeSeries, 0, sortedEvents, 0, timeSeriesLength);
		Arrays.sort (sortedEvents);

		double min = sortedEvents[0];
		double max = sortedEvents[timeSeriesLength - 1];
		double range = max - min;
		double[] scaledEvents = new double[timeSeriesLength];
		System.arraycopy (timeSeries, 0, scaledEvents, 0, timeSeriesLength);

		if (range == 0.0) {
			Arrays.fill (scaledEvents, 0.0);
			return scaledEvents;
		}

		return DoubleStream.of (scaledEvents).map (rawValue -> (rawValue - min) / range).toArray ();
	}

	// coefficients of regression line : <intercept, slope, r-square>
	public static final double [] simpleRegression (double [] series) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries (series);
		return simpleRegressionWOprecheck (series);
	}

	/**
	 * Skips the length checks. The x value of each point is its 1-based position, the same one
	 * detrend and retrend use.
	 */
	public static final double [] simpleRegressionWOprecheck (double [] series) throws MLException
	{
		final int instants = series.length;

		SimpleRegression simpleRegression = new SimpleRegression (true);

		for (int eachInstant = 0; eachInstant < instants; eachInstant++)
			simpleRegression.addData (eachInstant + 1, series [eachInstant]);

		return new double [] {simpleRegression.getIntercept (), 
				simpleRegression.getSlope (), 
				simpleRegression.getRSquare ()};
	}
	
	/**
	 * Fits a line through the origin and returns only its slope.
	 */
	public static final double simpleRegressionWithoutIntercept (double [] series) throws MLException
	{
		TimeSeriesUtils.preCheckTimeSeries (series);
		
		final int instants = series.length;

		SimpleRegression simpleRegression = new SimpleRegression (false);

		for (int eachInstant = 0; eachInstant < instants; eachInstant++)
			simpleRegression.addData (eachInstant + 1, series [eachInstant]);

		return simpleRegression.getSlope ();
	}

	/**
	 * Subtracts slope times the 1-based instant. retrend reverses it: with slope 2, [5, 7] becomes
	 * [3, 3] and then returns to [5, 7].
	 */
	public static final double [] detrend (double [] timeSeries, double slope)
	{
		return IntStream.rangeClosed (1, timeSeries.length).mapToDouble (eachInstant -> timeSeries [eachInstant - 1] - slope * eachInstant).toArray ();
	}
	
	public static final double [] retrend (double [] detrendedSeries, double slope)
	{
		return IntStream.rangeClosed (1, detrendedSeries.length).mapToDouble (eachInstant -> detrendedSeries [eachInstant - 1] + slope * eachInstant).toArray ();
	}

	
	public static final double [] findLog(double[] dataPoints)
	{
		double[] logDataPoints = new double [dataPoints.length];
		
		for(int eachDataPoint = 0; eachDataPoint< dataPoints.length; eachDataPoint++)
			logDataPoints[eachDataPoint] = TimeSeriesUtils.ln(dataPoints[eachDataPoint]);
		
		return logDataPoints;
	}

	
	
	
	/**
	 * Each entry is uniform in [0, 1e-5).
	 */
	public static double[][] getRandomErrorMatrix(int rows, int columns)
	{
		double error [][] = new double[rows][columns];

		for (int eachRow = 0; eachRow < rows; eachRow++)
		{
			for (int eachColumn = 0; eachColumn < columns; eachColumn++)
			{
				// generate random point and scale it by 10^-5
				error[eachRow][eachColumn] = Math.random() * 1e-05;
			}
		}
		return error;
	}
	
	
	/**
	 * Zero maps to ln(1e-102), about -234.9, rather than negative infinity, so every input gives a
	 * finite result.
	 */
	public static final double ln(double value) 
	{
		if( value > 0 )
			return Math.log(value);
		else if( value < 0 )
			return -Math.log(value*-1); // mirrors the positive side: ln(-x) = -ln(x)
		else 
			return Math.log(1e-102);
	}
}
