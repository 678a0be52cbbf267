package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Puts a series onto a fixed grid of one sample per interval. Nulls are replaced, close stamps
 * merged and gaps filled, and outliers are optionally smoothed. Results come back as parallel
 * arrays of equal length.
 */
public class RefineTimeSeries
{
	public static final double SIGMA_TOLERANCE_FACTOR = 2.0;
	/**
	 * Refining fails once the changed samples exceed this share of the given ones: with 10 given,
	 * 4 changes pass (0.4) and 5 fail (0.5).
	 */
	public static final double FILL_FRACTION = 0.4;

	private double []dummyTime = null, series = null;
	private long [] time = null;



	public RefineTimeSeries (){}


	/**
	 * PLEASE ENSURE THAT THE GIVEN SERIES DOES HAVE {@code interval} AS THE MOST RECURRENT LEAST INTERVAL 
	 * @param time
	 * @param series
	 * @param interval
	 * @param smoothenAnomalies
	 * @throws MLException
	 */
	public RefineTimeSeries (ArrayList <Long> time, 
			ArrayList <Double> series, 
			long interval, 
			boolean smoothenAnomalies) throws MLException
	{
		this.refine (time, series, interval, smoothenAnomalies, RefineTimeSeries.FILL_FRACTION);
	}





	public RefineTimeSeries (ArrayList <Long> time, 
			ArrayList <Double> series, 
			long interval, 
			boolean smoothenAnomalies,
			double fillFraction) throws MLException
	{
		this.refine (time, series, interval, smoothenAnomalies, fillFraction);
	}
	
	
	
	
	/**
	 * Each entry must be "time,value" with exactly one comma. The interval is the most frequent
	 * nonzero step between consecutive stamps, and smoothing is always on.
	 */
	public RefineTimeSeries (ArrayList <String> timeseries) throws MLException
	{
		final int instants = timeseries.size ();
		
		long currentInterval = 0L;
		
		String [] eachDataPoint = null;
		
		ArrayList <Long> time = new ArrayList<> ();
		ArrayList <Double> series = new ArrayList<> ();
		
		HashMap <Long, Integer> intervals = new HashMap <> ();
		
		for (int eachInstant = 0; eachInstant < instants; eachInstant++)
		{
			eachDataPoint = timeseries.get (eachInstant).split (",");
			
			if (eachDataPoint.length != 2 )
				throw new MLException (StatusCode.INTERNAL_SERVER_ERROR, " Invalid Format ! ", null);
			
			time.add (Long.parseLong (eachDataPoint[0]));
			series.add (Double.parseDouble (eachDataPoint[1]));
			
			if (eachInstant != 0)
			{
				currentInterval = time.get (eachInstant) - time.get (eachInstant - 1);
				
				if (intervals.containsKey (currentInterval))
					intervals.put (currentInterval, intervals.get (currentInterval) + 1);
				else
					intervals.put (currentInterval, 1);
			}
		}
		
		// Remove redundant
		intervals.remove (0L);
		
		// Zero steps from repeated stamps were dropped above, so the interval is positive unless
		// every step is zero, in which case it is 0.
		this.refine (time, series, RefineTimeSeries.selectMostRecurrentLeastInterval (intervals), true, RefineTimeSeries.FILL_FRACTION);
	}





	/**
	 * PLEASE ENSURE THAT THE GIVEN SERIES DOES HAVE {@code interval} AS THE MOST RECURRENT LEAST INTERVAL 
	 * {@link #mostRecurrentLeastInterval(ArrayList)}
	 * <br>EVERY {@code instant (time series i.e. data points )} will be mapped to {@code dummyTime}, starting from {@code 1}
	 * 
	 * @param time
	 * @param series
	 * @param interval
	 * @param smoothenAnomalies
	 * @throws MLException
	 */
	private void refine (ArrayList <Long> time, 
			ArrayList <Double> series, 
			long interval, 
			boolean smoothenAnomalies,
			double fillFraction) throws MLException
	{
		// Counts checked against fillFraction are always divided by instantsGiven, the original
		// size, even as instants grows and shrinks with the lists.
		boolean previousManipulated = false;

		int instantsGiven = time.size (), instants = instantsGiven, fills = 0, nullReplacements = 0, manipulations = 0;
		long currentInterval = interval, currentStamp = 0L, previousStamp = 0L;

		double fillWith = 0.0;

		ArrayList <Double> dummyTime = new ArrayList <> ();

		dummyTime.add (1.0);

		//Check the first series value
		if (series.get (0) == null)
		{
			// A leading null takes the first non-null value after it, and the nulls skipped on the
			// way count as manipulations.
			for (int eachInstant = 1; eachInstant < instants; eachInstant++)
			{
				if (series.get (eachInstant) == null)
					manipulations++;
				else
				{
					series.set (0, series.get (eachInstant));
					break;
				}
			}

			// Reached when every value after the first is null too.
			if (manipulations >= instants - 1)
				throw new MLException (StatusCode.BAD_REQUEST, " All the values in a series are null !", null);

			this.tooManyManipulations (manipulations, instantsGiven, fillFraction);
		}

		for (int eachInstant = 1; eachInstant < instants; eachInstant++)
		{
			// Check for empty samples immediately within the interval
			for (int toNextIntervalInstant = eachInstant; toNextIntervalInstant < eachInstant + interval && toNextIntervalInstant <= instants - 1; toNextIntervalInstant++)
			{
				// A null in the window becomes the midpoint of its predecessor and the next
				// non-null value, or a copy of the predecessor when none follows. For 4, null,
				// null, 8 this gives 6, then 7.
				if (series.get (toNextIntervalInstant) == null) // It is a null
				{
					if (toNextIntervalInstant == instants - 1) // just repeat the previous value
						series.set (toNextIntervalInstant, series.get (instants - 2));
					else
					{
						for (manipulations = 1; toNextIntervalInstant + manipulations < instants; manipulations++)
						{
							if (series.get (toNextIntervalInstant + manipulations) != null)
								break;
						}

						if ((toNextIntervalInstant + manipulations) == instants) // Repeat the previous index value in this case too
							series.set (toNextIntervalInstant, series.get (toNextIntervalInstant - 1));
						else
							series.set (toNextIntervalInstant, (series.get (toNextIntervalInstant - 1) + series.get (toNextIntervalInstant + manipulations)) / 2.0);
					}

					nullReplacements++;
				}
			}

			this.tooManyManipulations (nullReplacements + fills, instantsGiven, fillFraction);

			currentStamp = time.get (eachInstant);
			previousStamp = time.get (eachInstant - 1);

			// Check for misaligned timestamps
			if (!previousManipulated && currentStamp < previousStamp)
				throw new MLException (StatusCode.BAD_REQUEST, " Timestamps are not in chronological order ! ", null);

			previousManipulated = false;
			currentInterval = (currentStamp - previousStamp);

			// Is interval, too short to pass (out of its own way ) ?
			if (currentInterval < interval)
			{
				manipulations = 0;
				fillWith = 0.0;

				// Is the immediate next time stamp within the interval ? Nope, see if it can be accomadated by future timestamps (if any).

				if (eachInstant == instants - 1) // Last second timestamp which is clogged
				{
					time.set (eachInstant, time.get (eachInstant - 1) + interval);
					fillWith = series.get (eachInstant);
				}
				else
				{
					while (true)
					{
						// Have another look !
						if (eachInstant < time.size () - 1) // last check already performed !
						{
							// Later stamps are compared with the first close stamp, not with each
							// removed one.
							if ((time.get (eachInstant + 1) - currentStamp < interval)) // Nope, accomodate again !
							{
								// Accomodate and start af fresh !
								fillWith += series.get (eachInstant);
								time.remove (eachInstant);
								series.remove (eachInstant);
								manipulations++;

								this.tooManyManipulations (fills + nullReplacements + manipulations, instantsGiven, fillFraction);
							}
							else
								break;
						}
						else // outdated
							break;
					}

					// Finally, place it appropriately !
					series.set (eachInstant, (fillWith + series.get (eachInstant)) / (manipulations + 1));

					// Keeps the loop bound equal to the shortened lists.
					instants -= manipulations; // No more samples !
				}

				time.set (eachInstant, time.get (eachInstant - 1) + interval);
				previousManipulated = true;
			}
			else if (currentInterval > interval) // Probably some events missed...
			{
				// Fill some experimental samples
				manipulations = (int) Math.ceil (currentInterval * 1.0 / interval) - 1;

				// A gap gets ceil(gap / interval) - 1 inserted samples. With interval 60 and gap
				// 150, 2 are inserted at prev + 60 and prev + 120, and the current sample moves to
				// prev + 180.
				this.tooManyManipulations (fills + nullReplacements + manipulations, instantsGiven, fillFraction);

				for (int eachFill = 0; eachFill < manipulations; eachFill++)
				{
					time.add (eachInstant + eachFill, (time.get (eachInstant - 1) + (eachFill + 1) * interval));
					// Each inserted value is the midpoint of the sample before it and the current
					// one: 10 then 30 gives 20, then 25.
					series.add (eachInstant + eachFill, (series.get (eachInstant + eachFill - 1) + series.get (eachInstant + eachFill)) / 2.0);

					dummyTime.add (dummyTime.get (dummyTime.size () - 1) + 1.0);
				}

				fills += manipulations;

				// Shift to new place
				eachInstant += manipulations;
				// The loop steps over the inserted samples, and its bound grows by the same count.
				instants += manipulations;

				time.set (eachInstant, time.get (eachInstant - 1) + interval);
				previousManipulated = true;
			}

			// One entry per retained sample, so dummyTime runs 1, 2, 3 ... in step with the lists.
			dummyTime.add (dummyTime.get (dummyTime.size () - 1) + 1.0);
		}

		// Just checking
		if (dummyTime.size () != time.size () || dummyTime.size () != series.size ())
			throw new MLException (StatusCode.INTERNAL_SERVER_ERROR, " Ambiguity while refining given time series ! ", null);

		// Are there sufficient samples to forecast ?
		if (dummyTime.size () < 7)
			throw new MLException (StatusCode.BAD_REQUEST, " Data insufficient to forecast after refining ! ", null);

		// Smoothing runs on the gridded series, after the size checks.
		if (smoothenAnomalies)	
			this.smoothenAnomalies (series);

		this.time = time.stream ().mapToLong (toLong -> { return toLong; }).toArray ();
		this.dummyTime = dummyTime.stream ().mapToDouble (toDouble -> { return toDouble; }).toArray ();
		this.series = series.stream ().mapToDouble (toDouble -> { return toDouble; }).toArray ();
	}





	/**
	 * Still need to standardise the criteria !
	 * 
	 * @param manipulations
	 * @param instants
	 * @throws MLException 
	 */
	private void tooManyManipulations (int manipulations, int instants, double fillFraction) throws MLException
	{
		// Strictly greater: a share exactly equal to fillFraction passes.
		if ((double) manipulations / instants > fillFraction)
			throw new MLException (StatusCode.BAD_REQUEST, " Too many manipulations to refine and hence inappropriate to forecast ! ", null);
	}




	/**
	 * Replaces contiguous anomalies with an appropriate average
	 * Sigma tolerance factor is fixed as 2.
	 * 
	 * @param series
	 * @throws MLException
	 */
	public void smoothenAnomalies (ArrayList <Double> series) throws MLException
	{
		// Thresholds come from the whole series, outliers included. A value counts as valid when
		// it lies within them, ends inclusive.
		int eachIndex = 0, lastIndex = series.size () - 1, validIndex = 0;
		double lowerThreshold = 0.0, upperThreshold = 0.0, lastValidSample = 0.0, eachSample = series.get (eachIndex);
		BasicStatistics basicStatistics = new BasicStatistics (series.stream ().mapToDouble (Double::doubleValue).toArray ());

		lowerThreshold = basicStatistics.getLowerThreshold (RefineTimeSeries.SIGMA_TOLERANCE_FACTOR);
		upperThreshold = basicStatistics.getUpperThreshold (RefineTimeSeries.SIGMA_TOLERANCE_FACTOR);

		// First index
		if ( (eachSample < lowerThreshold) | (eachSample > upperThreshold))
		{
			// Leading outliers all take the first valid value. If none is valid, lastValidSample
			// stays 0.0, the whole series becomes 0.0 and the later loop does nothing.
			for (validIndex = eachIndex + 1; validIndex <= lastIndex; validIndex++)
			{
				eachSample = series.get (validIndex);

				// Valid immediate next index ?
				if (eachSample >= lowerThreshold && eachSample <= upperThreshold)
				{
					lastValidSample = eachSample;
					break;
				}
			}

			// Bad guesses leading to first index being bad !
			for (; eachIndex < validIndex; eachIndex++)
				series.set (eachIndex, lastValidSample);
		}

		// Remaing indexes
		for (eachIndex = validIndex + 1; eachIndex <= lastIndex; eachIndex++)
		{
			eachSample = series.get (eachIndex);

			if ( (eachSample < lowerThreshold) | (eachSample > upperThreshold)) // Invalid ?
			{
				// An inner run of outliers followed by a valid value is filled stepwise toward it:
				// 10, 99, 99, 20 becomes 10, 15, 17.5, 20.
				for (validIndex = eachIndex + 1; validIndex <= lastIndex; validIndex++)
				{
					eachSample = series.get (validIndex);

					// Valid immediate next index ?
					if (eachSample >= lowerThreshold && eachSample <= upperThreshold)
					{
						lastValidSample = eachSample;
						break;
					}
				}

				// A run reaching the end repeats the value just before it.
				if (validIndex > lastIndex) // Lead to till the last index !
				{
					lastValidSample = series.get (eachIndex - 1);

					for (; eachIndex < validIndex; eachIndex++)
						series.set (eachIndex, lastValidSample);
				}
				else // Throughout is invalid samples !
					for (; eachIndex < validIndex; eachIndex++)
						series.set (eachIndex, (series.get (eachIndex - 1) + lastValidSample) / 2.0);
			}
		}
	}





	/**
	 * Assuming it is sorted in a chronological order
	 * <br>An interval of {@code 0} will be returned in case of corrupted data !
	 * 
	 * @param timestamps
	 * 
	 * @return
	 */
	public static long mostRecurrentLeastInterval (ArrayList <Long> timestamps)
	{
		// Gives the most frequent nonzero step between neighbours, with the smaller one winning a
		// tie. Returns 0 when there are fewer than two stamps or only zero steps.
		final int instants = timestamps.size ();

		long currentInterval = 0L;

		HashMap <Long, Integer> intervals = new HashMap<> ();

		for (int eachInstant = 0; eachInstant < instants; eachInstant++)
			if (eachInstant != 0)
			{
				currentInterval = timestamps.get (eachInstant) - timestamps.get (eachInstant - 1);

				if (intervals.containsKey (currentInterval))
					intervals.put (currentInterval, intervals.get (currentInterval) + 1);
				else
					intervals.put (currentInterval, 1);
			}

		intervals.remove (0L);

		return RefineTimeSeries.selectMostRecurrentLeastInterval (intervals);
	}





	/**
	 * Picks the most recurrent interval from the given intervals and their
	 * respective frequencies and. Returns {@code 0} in case of corrupted or no
	 * data
	 * 
	 * @param intervalsFrequencyMap
	 * 
	 * @return
	 */
	public static long selectMostRecurrentLeastInterval (HashMap <Long, Integer> intervalsFrequencyMap)
	{
		if (intervalsFrequencyMap == null || intervalsFrequencyMap.isEmpty ())
			return 0;

		// Frequencies are at least 1, so the first key always wins. Later ties fall to the smaller
		// interval whatever the map order: {60:5, 30:5, 120:2} gives 30.
		long mostRecurrentLeastInterval = Long.MAX_VALUE;
		int eachFrequency = 0, highestFrequency = 0;

		for (long eachInterval: intervalsFrequencyMap.keySet ())
		{
			eachFrequency = intervalsFrequencyMap.get (eachInterval);

			if (eachFrequency > highestFrequency)
			{
				highestFrequency = eachFrequency;
				mostRecurrentLeastInterval = eachInterval;
			}
			else if (eachFrequency == highestFrequency && eachInterval < mostRecurrentLeastInterval)
				mostRecurrentLeastInterval = eachInterval;
		}

		return mostRecurrentLeastInterval;
	}





	/**
	 * The getters return the stored arrays themselves; these stay null after the no-argument
	 * constructor.
	 */
	public long[] getTime ()
	{
		return time;
	}





	public double[] getDummyTime ()
	{
		return dummyTime;
	}





	public double[] getSeries ()
	{
		return series;
	}
	
	
	
	
	/**
	 * This is the last stamp after snapping, which can differ from the last raw stamp.
	 */
	public long getLastTimestamp ()
	{
		return this.time [this.time.length - 1];
	}
}
