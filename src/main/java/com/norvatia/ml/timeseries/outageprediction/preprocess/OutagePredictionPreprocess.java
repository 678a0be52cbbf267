package com.norvatia.ml.timeseries.outageprediction.preprocess;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.LongStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutagePredictionPreprocess
{
	/**
	 * Stays 1 until one of the rolling-window methods runs.
	 */
	private int numOfBatches = 1;
	private int windowSize = 24;
	private ArrayList<ArrayList<Double>> preProcessedFeatures = new ArrayList<ArrayList<Double>>();
	/**
	 * Null until preProcessTrainingData completes.
	 */
	private long timestamps[] = null;
	//TODO : Set the following two values by experimentation
	public static final double SIGMA_TOLERANCE = 1.15; 
	/**
	 * Used together with MINOR_RANGE_UPPER_BOUND: the before max is at most 50 and the data is not
	 * percentage.
	 */
	public static final double MINOR_RANGE_SIGMA_TOLERANCE = 1.5;
	public static final double MINOR_RANGE_UPPER_BOUND = 50.0;	
	
	/**
	 * Method to dynamically compute the regression line and return its slope given a
	 * one dimensional numerical array of values.
	 * @param episodeSnapshot : The one dimensional numerical array for finding its slope
	 * @return The slope of the regression line through the array scaled by its maximum, or null if the slope is zero
	 * @throws MLException : Thrown if the input is not yet initialized, size of array below 2 or its maximum is zero
	 */
	public static Double episodeEquivalent(double[] episodeSnapshot) throws MLException
	{
		if(episodeSnapshot == null)
		{
			throw new MLException("Episode snapshot cannot be null !", null);
		}
		
		int episodeDuration = episodeSnapshot.length;
		
		if(episodeDuration < 2)
		{
			throw new MLException("Atleast 2 instants must be recorded !", null);
		}
		
		double[] events = new double[episodeDuration];
		double[] sortedEvents = new double[episodeDuration];
		for(int eventIndex=0 ; eventIndex<episodeDuration ; eventIndex++)
		{
			// Values are copied so sorting for the max leaves the order used by the regression
			// untouched and the caller's array unchanged.
			sortedEvents[eventIndex] = events[eventIndex] = episodeSnapshot[eventIndex];
		}
		Arrays.sort(sortedEvents);
		double max = sortedEvents[episodeDuration-1];
		if(max == 0.0)
		{
			throw new MLException("No non-zero entries present !", null);
		}
		// Scaling by the max makes the slope independent of units, e.g. [2,4,8] becomes
		// [0.25,0.5,1.0].
		events = DoubleStream.of(events).map(rawValue -> rawValue/max).toArray();
		double equivalent = MathUtils.fourDecimalFormat(Double.valueOf(TimeSeriesUtils.simpleRegressionWithoutIntercept(events)));
	
		// A result that is 0.0 after four-decimal formatting is reported as null rather than zero.
		return (equivalent == 0.0) ? null : equivalent;
	}
	
	/**
	 * Method to validate the two given arrays of episode snapshots
	 * @param before : The array of snapshots recorded before the outage
	 * @param after : The array of snapshots recording post outage
	 * @return True if the set of points in the first array satisfy the conditions for
	 * dropped low or high outage episodes, false otherwise.
	 */
	public static boolean validateEpisodeSnapshot(double[] before, double[] after, boolean isHigh, boolean isPercentage) throws MLException
	{
		if(before == null)
		{
			throw new MLException("Episode recorded before an outage cannot be null !", null);
		}
		if(after == null)
		{
			throw new MLException("Episode recorded after an outage cannot be null !", null);
		}
		
		int durationBefore = before.length;
		int durationAfter = after.length;
		
		if(durationBefore < 2)
		{
			throw new MLException("Atleast 2 instants must be recorded before an outage !", null);
		}
		if(durationAfter < 2)
		{
			throw new MLException("Atleast 2 instants must be recorded after an outage !", null);
		}

		BasicStatistics attributeStatistics = new BasicStatistics(before);
		double stdevBefore = attributeStatistics.getStandardDeviation();
		
		// Feeding the after values into the same statistics object means stdevAfter and mean below
		// describe before and after combined, not the after values alone.
		for(int eachIndex = 0 ; eachIndex<durationAfter ; eachIndex++)
		{
			attributeStatistics.updateStatistics(after[eachIndex]);
		}
		double stdevAfter = attributeStatistics.getStandardDeviation();
		
		double mean = attributeStatistics.getMean();
		
		double sumOfRawErrorAboutMean = 0.0;
		/* Max of the set */
		double max = before[0];
		
		// The max is taken over the before values only, so only they decide whether the minor
		// range applies.
		for(int eachIndex=0 ; eachIndex<durationBefore ; eachIndex++)
		{
			// The sum is positive when the before values sit below the combined mean on average.
			// High episodes need it at or below zero, and low episodes need it at or above zero.
			sumOfRawErrorAboutMean += ((mean)-before[eachIndex]);
			max = (max < before[eachIndex]) ? before[eachIndex] : max;
		}
		// Ratio of the spread before the outage to the spread of everything. It must reach
		// SIGMA_TOLERANCE, or MINOR_RANGE_SIGMA_TOLERANCE for small non-percentage values.
		double stdevRatio = MathUtils.fourDecimalFormat(Double.valueOf(stdevBefore/stdevAfter));	
		if(isHigh && (sumOfRawErrorAboutMean > 0.0))
		{
			return false;
		}
		if(!isHigh && (sumOfRawErrorAboutMean < 0.0))
		{
			return false;
		}	
		
		/* Non-percentage data within the minor range needs a larger deviation ratio */
		if((max <= MINOR_RANGE_UPPER_BOUND) && !isPercentage)
		{
			return (stdevRatio >= MINOR_RANGE_SIGMA_TOLERANCE);
		}
		return ((stdevRatio >= SIGMA_TOLERANCE) ? true : false);
	}
	
	/**
	 * Method to create a set of rolling windows with the data given. 
	 * Window size has setter and getter functions in the same class.
	 * This method sets this.numOfBatches with the number of batches possible with sufficient data.
	 * Here, a batch is of the size of the window.
	 * @param data : The time stamps that has to be split as rolling windows
	 * @param generateBtachWithTrainingData : If true, only one batch is considered
	 * @return : The array of time stamps which is 
	 * dummy and same for all rolling windows
	 * @throws MLException
	 */
	public double[] getRollingWindowTimeStamps(long[] data, boolean generateBtachWithTrainingData) throws MLException 
	{
		/* Find the number of batches that will be generated using the rolling window concept */
		int numOfBatches = data.length - windowSize + 1;
		
		/* Only one batch is generated when generating with training data */
		if(generateBtachWithTrainingData)
		{      
			numOfBatches=1;          
		}

		// With the flag set, the count is forced to 1 before this check, so it cannot fail then,
		// whatever the data length. Otherwise, e.g. 30 points with window 24 give 7 batches, and
		// 20 points give -3 and are rejected.
		if(numOfBatches <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Data insifficient to consider one batch ! "
					+ "Window size : " + windowSize + ", Length of data given : " + (windowSize+numOfBatches), null);
		}
		
		setNumOfBatches(numOfBatches);
		
		int dummyTime = 0;
		// Positions 0 to windowSize-1 are shared by every window, e.g. window 24 gives 0.0 to
		// 23.0. Only the length of data matters here.
		double timestamps[] = new double[windowSize];
		for (int j = 0; j < windowSize; j++) {
			timestamps[dummyTime] = dummyTime;
			dummyTime++;
		}
		return timestamps;
	}

	/**
	 * Method to generate a list batches from given list of data using rolling window concept
	 * Side effect : Sets this.numOfBatches with the number of batches generated
	 * @param data : The data from which the batches have to be generated
	 * @return : An Array List of batches in which each batch contains Array List of doubles
	 */
	public ArrayList<ArrayList<Double>> getRollingWindowData(ArrayList<Double> data) 
	{
		ArrayList<ArrayList<Double>> rollingData = new ArrayList<>();		

		// Windows start at 0 to size-windowSize and overlap by windowSize-1, e.g. 30 values with
		// window 24 give 7. Shorter data gives an empty list and stores a non-positive count.
		int numOfBatches = data.size() - windowSize + 1;
		
		for(int i=0; i<numOfBatches; i++){
			ArrayList<Double> batch = new ArrayList<>();
			for(int j=i; j<i+windowSize; j++){
				batch.add(data.get(j));
			}
			rollingData.add(batch); // adds a list of features after each iteration
		}
		
		/* Sets the number of batches generated using the method getRollingWindowData(data) */
		setNumOfBatches(numOfBatches);
		return rollingData;
	}
	
	/**
	 * Converting double array into nested arrays double arrays
	 * @param data
	 * @return nested double arrays
	 */
	public double[][] getNestedArray(double[] data){
		int size = data.length;
		double[][] arr = new double[size][1];
		for(int index1=0; index1<size; index1++){
			arr[index1][0] = data[index1];
		}
		return arr;
	}
	
	/**
	 * Checks if all the Elements of Array is Same-
	 * @return boolean if the value is same or not 
	 */
	public boolean areAllElementsSame(double array[]){
		boolean isEqual = true;
		// Null, empty and one-element arrays count as all the same. Since NaN never equals itself,
		// NaN entries make the result false.
		if(array != null && array.length > 1) {
			double firstElement = array[0];
			for(int i=1; i<array.length; i++) {
				if(array[i] != firstElement) {
					isEqual = false;
					break;
				}
			}
		}
		return isEqual;
	}
	
	/**
	 * Returns a column for a given column number
	 * @param independentVariables : Array of independent Variables
	 * @param columnIndex : Column Index to get column
	 * @return The values of the given column
	 */
	public Double[] getColumn(double[][] independentVariables, int columnIndex) {
		int nRows = independentVariables.length;
		Double[] column = new Double[nRows];
		for(int eachRow=0; eachRow<nRows; eachRow++) {
			// Every row must have at least columnIndex+1 entries.
			column[eachRow] = independentVariables[eachRow][columnIndex];
		}
		return column;
	}	
	
	/**
	 * Method to convert the given array of Doubles
	 * to an ArrayList of Doubles
	 * @param array The array to be converted to a list
	 * @return The array as an array list
	 */
	public ArrayList<Double> toDoubleArrayList(Double[] array)
	{
		if(array == (null) || (array.length == 0))
		{
			return new ArrayList<Double>();
		}
		int length = array.length;
		ArrayList<Double> result = new ArrayList<Double>(length);
		for(Double value : array)
		{
			result.add(value);
		}
		
		return result;
	}
	
	/**
	 * Method to set the number of batches generated from the data
	 * @param numofWeeks The integer to which the current field is set
	 * @return The reference to this current object
	 */	
	private OutagePredictionPreprocess setNumOfBatches(int numofWeeks)
	{
		this.numOfBatches = numofWeeks;
		return this;
	}

	/**
	 * Method to return the number of batches generated from the data
	 * @return This.numOfBatches
	 */	
	public int getNumOfBatches()
	{
		return this.numOfBatches;
	}
	
	/**
	 * Method to set the window size to which the
	 * given data must be split
	 * @param window The window size for creating batches
	 * @return Reference to this current object
	 */
	public OutagePredictionPreprocess setWindowSize(int window)
	{
		this.windowSize = window;
		return this;
	}

	/**
	 * Method to return the window size to which the given data is split
	 * @return The window size
	 */		
	public int getWindowSize()
	{
		return this.windowSize;
	}

	/**
	 * Method to get the final pre-processed list of features for training 
	 * @return The final list of pre-processed features
	 */	
	public ArrayList<ArrayList<Double>> getPreProcessedFeatures()
	{
		return this.preProcessedFeatures;
	}

	/**
	 * Method to set the final list of features for training after preprocessing
	 * @param targets The list of all features and their corresponding targets after preprocessing
	 */	
	private void setPreProcessedFeatures(ArrayList<ArrayList<Double>> targets)
	{
		this.preProcessedFeatures = targets;
	}
	/**
	 * Method to pre-process the training data paramerters based on the feature indices given in the outageTimeStamps.
	 * If the user gives no entry for any outageTimeStamp, it is assumed that no value is set across all given parameters 
	 * at that time, and average (as per the right and left values) is taken for replacing for all the parameters. If the outage
	 * time stamp is not present in the training data, an error is thrown
	 * @param dataList
	 * @param outagesInTraining
	 * @param trainTimeInterval
	 * @throws MLException
	 */
	public void preProcessTrainingData(List<String> dataList, JSONObject outagesInTraining, double trainTimeInterval) throws MLException
	{
		/* Instantiating all containers required for storing the data of time series inputs */
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> allFeatures = new ArrayList<ArrayList<Double>>();
		
		// The first row fixes the column count. Column 0 is the timestamp, and each later column
		// gets one feature list.
		int numOfColumnsInTrainingData = dataList.get(0).split(",").length;
		for(int featureIndex=1 ; featureIndex<numOfColumnsInTrainingData ; featureIndex++)
		{
			allFeatures.add(new ArrayList<Double>());
		}

		/* Read data from the array and store in containers */
		for(String row : dataList)
		{	
			String featuresInRow[] = row.split(",");
			if (featuresInRow.length != numOfColumnsInTrainingData)
			{
				throw new MLException(StatusCode.BAD_REQUEST,
						"number of features in row " + row + " are not the same as the number of features in the first instance !", null);
			}	
			/* Storing the time stamps */
			timestamps.add(Long.valueOf(featuresInRow[0]));
			/* Storing all other features */
			for (int colNum = 1; colNum < numOfColumnsInTrainingData; colNum++)
			{
				allFeatures.get(colNum-1).add(Double.parseDouble(featuresInRow[colNum]));
			}
		}
		
		long timeStampsData[] = timestamps.stream().mapToLong(Long::longValue).toArray();
		
		int numOfTimeStampsToRefine = outagesInTraining.length();
		long outageTimeStampsInTraining[] = null;
		int featureIndices[][] = null;
		if (numOfTimeStampsToRefine != 0)
		{
			outageTimeStampsInTraining = new long[numOfTimeStampsToRefine];
			featureIndices = new int[numOfTimeStampsToRefine][];
			Object keys[] = outagesInTraining.keySet().toArray();
			for (int index = 0; index < numOfTimeStampsToRefine; index++)
			{
				String timestamp = String.valueOf(keys[index]);
				outageTimeStampsInTraining[index] = Long.valueOf(timestamp);
				JSONArray features = null;
				try
				{
					// The value must be a string holding JSON array text, e.g. "[0,2]". A value
					// stored as a real JSON array fails the cast and is reported as a format
					// error.
					String value = (String) outagesInTraining.get(timestamp);
					features = new JSONArray(value);
				} 
				catch (Exception e)
				{
					throw new MLException(StatusCode.BAD_REQUEST, 
							"json array not given in the correct format : " + outagesInTraining.get(timestamp), null);
				}
				int numOfFeaturesToPreProcess = features.length();
				featureIndices[index] = new int[numOfFeaturesToPreProcess];
				for(int featureIndex=0 ; featureIndex<numOfFeaturesToPreProcess ; featureIndex++)
				{
					try
					{
						featureIndices[index][featureIndex] = features.getInt(featureIndex);
					}
					catch(Exception e)
					{
						throw new MLException(StatusCode.BAD_REQUEST, 
								"only integers are accepted as feature indices ! Given : " + features.get(featureIndex), null);
					}	
				}
			}
			
			// From here on the count excludes the timestamp column, so the fallback loop below
			// walks every feature list once.
			numOfColumnsInTrainingData--;
			
			/* Containers for preprocessing data for outages */
			int index = 0;
			int featuresToRefine[] = null;
			ArrayList<Double> currFeature = new ArrayList<Double>();
			
			for(int outageIndex = 0 ; outageIndex<numOfTimeStampsToRefine ; outageIndex++)
			{
				/* Finding the index of the time stamp given in the array of time stamp values of the data */
				index = indexOf(timeStampsData, outageTimeStampsInTraining[outageIndex]);
				featuresToRefine = featureIndices[outageIndex];
				int numOfFeaturesToRefine = featuresToRefine.length;
								
				// An empty index array means the outage applies to every feature.
				if(numOfFeaturesToRefine != 0)
				{
					for(int f : featuresToRefine)
					{
						try
						{
							// Feature indices are zero-based and start after the timestamp column,
							// so index 0 is the second CSV column.
							currFeature = allFeatures.get(f);
						}
						catch(IndexOutOfBoundsException e)
						{
							throw new MLException(StatusCode.BAD_REQUEST, 
									"feature index " + f + " not present", null);
						}
						averageAtOutage(currFeature, index, outageTimeStampsInTraining[outageIndex]);
						// currFeature is the same list averageAtOutage changed in place, so this
						// stores the same reference again.
						allFeatures.set(f, currFeature);
					}	
				}
				else
				{
					/* If no feature indices are given for the current outage time stamp, 
					 * then the user is considered to have no other values for this time stamp.
					 * Hence assigning the average values for all given parameters */
					for(int featureIndex=0 ; featureIndex<numOfColumnsInTrainingData ; featureIndex++)
					{
						currFeature = allFeatures.get(featureIndex);
						averageAtOutage(currFeature, index, outageTimeStampsInTraining[outageIndex]);
						allFeatures.set(featureIndex, currFeature);
					}	
				}
			} /* End of Consideration for Outage Time Stamps */			
		}
		
		
		/* Refining the pre-processed data by omitting the inappropriate time stamps 
         * from the given data. */
        RefineTimeSeries rt = null;
		/* Containers for refining */
		int cnt = 0;
		ArrayList<Long> timestampsCopy = new ArrayList<Long>();
		ArrayList<Long> timestampsFinal = LongStream.of(timeStampsData).boxed().
				collect(Collectors.toCollection(ArrayList::new));
		
		for (ArrayList<Double> column: allFeatures)
		{
			// Each column is refined against its own copy of the original timestamps, never
			// against a list already handed to an earlier RefineTimeSeries.
			timestampsCopy = new ArrayList<Long>(timestampsFinal);
			// The cast drops any fraction of the interval, e.g. 900.7 becomes 900.
			rt = new RefineTimeSeries(timestampsCopy, column, (long)trainTimeInterval, true);
			double[] refinedColumn = rt.getSeries();
			// set is not a structural change, so replacing elements during the for-each does not
			// break the iteration. cnt supplies the index it lacks.
			allFeatures.set(cnt, Arrays.stream(refinedColumn).boxed().collect(Collectors.toCollection(ArrayList::new)));
			cnt += 1;
		}
		
		/* Confirm that all features have the same number of elements as the timestamps */
		long[] refinedTimeStamps = rt.getTime();
		// The timestamps come from the last column's refinement. The loop below rejects any column
		// whose length differs.
		int timestampslength = refinedTimeStamps.length;
		for (ArrayList<Double> column: allFeatures) 
		{
			if(column.size() != timestampslength)
				{
				throw new MLException(StatusCode.BAD_REQUEST,
						"Refining of training data not done properly!", null);
				}
		}
		
		/* Set the attributes of the data */
		setPreProcessedFeatures(allFeatures);
		setTimestamps(refinedTimeStamps);
	}
	
	/* Averaging the two successive values for an attribute which has an outage; 
	 * the value at the first or last time stamp is left unchanged */
	private void averageAtOutage(ArrayList<Double> feature, int index, long outageTimeStamp) throws MLException
	{
		// The first and last positions have only one neighbour, so they are left unchanged. A
		// missing timestamp gives index -1, which passes this test and fails on get(-2); the catch
		// turns that into BAD_REQUEST.
		if(index != 0 && index != (feature.size() - 1))
		{
			try
			{
				// Replaces the value with the mean of its neighbours, e.g. 10 and 14 give 12. A
				// neighbour averaged by an earlier outage is used as already changed, so results
				// depend on key order.
				feature.set(index, (feature.get(index-1) + feature.get(index+1))/2.0);
			}
			catch(Exception e)
			{
				throw new MLException(StatusCode.BAD_REQUEST, 
						"Outage time stamp " + outageTimeStamp + " not present in training data !", null);
			}
		}
	}
	
	/**
	 * Linear search returning the first match, so duplicate timestamps resolve to the earliest
	 * one. -1 means absent.
	 */
	private int indexOf(long[] array, long targetValue)
	{
		int len = array.length;
	    for(int i=0 ; i<len ; i++)
	    {
	        if(array[i] == targetValue) 
	        {
	        	return i;
	        }
	    }
	    return -1;
	}
	/**
	 * @return the timestamps
	 */
	public long[] getTimestamps()
	{
		// Returns the stored array itself, so changes by the caller are visible here.
		return timestamps;
	}
	/**
	 * @param timestamps the timestamps to set
	 */
	public void setTimestamps(long[] timestamps)
	{
		this.timestamps = timestamps;
	}
}
