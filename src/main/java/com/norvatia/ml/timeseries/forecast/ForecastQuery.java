/*
 * Answers queries against a forecasting model that training has already cached, using one of two
 * paths. The single-series path loads a cached refined series and model settings, joins the new
 * points to that history and refits with ForecastHandler. Every modelCheck queries it re-detects
 * trend and seasonality, and it can write a trimmed cache back. The multivariate path loads stored
 * comma-separated rows, checks the query against them, appends the query rows and forecasts. It
 * then saves a window-trimmed list through FileStorageHandler. Both paths raise BAD_REQUEST when
 * no cache exists for the model id.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForecastQuery extends Query{

	/**
	 * This method  is used to perform query operation in Forecasting Algorithm. 
	 * Query operations can be performed on new data after required amount of training data is trained. 
	 * New data is appended to the cached refined series and the model is fitted again on the combined series.
	 * Query data and train data must be in chrnological order, query data is also used for predictions.
	 *
	 * @param timestamps - input times stamps in ArrayList
	 * @param timeSeries - input single time series data in ArrayList
	 * @param parameters - ForecastParameters object such as Additional details like interval, outlier window etc.
	 * @param modelKey - key of the trained model
	 * @return Forecast - estimation and predictions
	 *
	 */
	public Forecast query(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters, ModelKey modelKey) throws MLException{

		//Check integrity of input time series and mappings with timestamps and test with data creation errors
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 1);

		// Throws BAD_REQUEST if nothing was cached under this model id, so a prior train call is
		// required.
		ForecastCache forecastCache = fetchModel(modelKey);

		double[] oldRefinedSeries = forecastCache.getRefinedSeries();

		//Number of predictions
		int forecastDimension = parameters.getForecast();

		//Historical data size
		int historyDimension = oldRefinedSeries.length;

		//Find model validation checking for every n queries
		int modelCheck = parameters.getModelCheck();

		//Last timestamp and recurring time interval
		long lastTimestamp = forecastCache.getLastTimestamp();
		long interval = forecastCache.getInterval();

		//Prepend last history point to the new data
		timestamps.add(0, lastTimestamp);
		// The last cached point and its timestamp go in front of the new data so RefineTimeSeries
		// measures the gap from history at the cached interval; note this inserts into the
		// caller's lists.
		timeSeries.add(0, oldRefinedSeries[historyDimension-1]);

		RefineTimeSeries refine = new RefineTimeSeries(timestamps, timeSeries, 
				interval, parameters.isSmoothenAnomalies());
		lastTimestamp = refine.getLastTimestamp();

		double[] recentDummyTime = refine.getDummyTime();
		double[] recentRefinedSeries = refine.getSeries();

		int recentDimension = recentDummyTime.length;
		// The prepended point is already the last history value, so only historyDimension-1 old
		// points are kept. Example: 100 cached points and 5 new points that refine to 6 values
		// give 99+6 = 105.
		int currentDimension = historyDimension-1+recentDimension;

		double[] combinedDummyTime = new double[currentDimension];
		double[] combinedSeries = new double[currentDimension];

		//Get dummy time
		for(int eachDummyTime=0;eachDummyTime<currentDimension;eachDummyTime++) {
			// Dummy time is renumbered 1..currentDimension on every query, whatever positions the
			// cached history had before.
			combinedDummyTime[eachDummyTime] = eachDummyTime+1;
		}

		//Copy combined series
		System.arraycopy(oldRefinedSeries, 0, combinedSeries, 0, historyDimension-1);
		System.arraycopy(recentRefinedSeries, 0, combinedSeries, historyDimension-1, recentDimension);

		//Variables to structure models
		boolean hasTrend = forecastCache.hasTrend();
		boolean isSeasonal = forecastCache.isSeasonal();
		int frequency = forecastCache.getFrequency();

		// Counts queries since the last model check; it is only saved back when the result is
		// retained.
		int modelCheckTracker = forecastCache.getModelCheckTrack();

		//Set forecast model
		ForecastParameters.ForecastModel forecastModel = forecastCache.getForecastModel();

		//Reset every modelCheck
		FrequencyDomainOperations fDomain = null;
		// Pre-increment means the check fires on the query that brings the count up to modelCheck.
		// Example: modelCheck 3 with a cached count of 1 gives 2 (no check), then 3 (check, count
		// reset to 1).
		if((++modelCheckTracker) == modelCheck) {


			//TDA-FDA Model checking
			TrendHandler trendHandler = new TrendHandler(combinedSeries);
			hasTrend = trendHandler.isTrendDetected();
			// Frequency analysis uses the detrended series when a trend is found; outside check
			// queries fDomain stays null and the cached trend, seasonality and frequency are
			// reused.
			fDomain = hasTrend ? 
					new FrequencyDomainOperations(trendHandler.detrend(combinedSeries), false):
						new FrequencyDomainOperations(combinedSeries,false);
					isSeasonal = fDomain.isSeasonal();

					// Frequency is refreshed only for a seasonal series; otherwise the cached
					// value is passed on unchanged.
					if(isSeasonal) {
						//Top amplitude space cycle combinations
						frequency = fDomain.getTopValidFrequency(7);
					}

					//If given models explicitly then update model
					forecastModel = parameters.getForecastModels() != null && parameters.getForecastModels().length != 0 ?
							parameters.getForecastModels()[0] : ForecastParameters.ForecastModel.BLEND_2;
							// After a check the model comes from the request's first listed model,
							// or BLEND_2 if none is given, instead of the cached one.
							modelCheckTracker=1;
		}

		//Handler
		ForecastHandler handler = new ForecastHandler();

		Forecast forecastResult=null;
		// If the chosen model throws MLException the fit is repeated with BLEND_2 and the same
		// inputs; a failure there propagates to the caller.
		try {
			forecastResult =
					handler
					.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, 
							true, frequency, lastTimestamp, interval, 
							forecastModel, ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters(), fDomain)
					.setHasTrend(hasTrend)
					.setIsSeasonal(isSeasonal)
					.setLastTimestamp(lastTimestamp)
					.setInterval(interval)
					.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
		}
		catch(MLException mlException) {
			//If the chosen model fails then model using BLEND_2
			forecastResult =
					handler
					.model(combinedDummyTime, combinedSeries, hasTrend, isSeasonal, forecastDimension, 
							true, frequency, lastTimestamp, interval, 
							ForecastParameters.ForecastModel.BLEND_2, ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters(), fDomain)
					.setHasTrend(hasTrend)
					.setIsSeasonal(isSeasonal)
					.setLastTimestamp(lastTimestamp)
					.setInterval(interval)
					.setHistoricalData(MathUtils.fourDecimalFormat(combinedSeries));
		}

		//Set forecast
		double[] estimates = forecastResult.getEstimates();
		// Predictions are the trailing getForecast() entries of the estimates. Example: 110
		// estimates with forecast 5 gives indices 105..109.
		double[] forecasts = Arrays.copyOfRange(estimates,estimates.length-parameters.getForecast(),estimates.length);
		forecastResult.setForecast(parameters, forecasts);

		//Adaptive thresholds
		handler.frameAdaptiveThresholds(forecastResult,parameters);

		// Without retain, neither the cache nor the check counter changes, so the next query
		// rebuilds from the same stored history.
		if(parameters.isRetain()) {

			ForecastCache model = new ForecastCache(forecastResult).setModelCheckTrack(modelCheckTracker);

			//Trim cached refined series to the window
			double[] trimRefinedSeries = model.getRefinedSeries();
			int window = parameters.getWindow();
			int dimension = trimRefinedSeries.length;
			// Keeps only the most recent window points. Example: window 200 and 250 points keeps
			// indices 50..249.
			if(window<dimension) {
				trimRefinedSeries = Arrays.copyOfRange(trimRefinedSeries, dimension-window, dimension);
				model.setRefinedSeries(trimRefinedSeries);
			}

			KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), model);
		}
		return forecastResult;
	}






	/**
	 * Public access to the same cached model that query reads.
	 */
	public ForecastCache fetchCache(ModelKey modelKey) throws MLException{
		return fetchModel(modelKey);
	}

	private ForecastCache fetchModel(ModelKey modelKey) throws MLException{
		ForecastCache forecastCache = (ForecastCache) KryoWrapper
				.fileToObject(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), 
						ForecastCache.class);

		if(forecastCache == null)
			throw new MLException(StatusCode.BAD_REQUEST, "Model not available !",null);

		return forecastCache;
	}

	
	/**
	 * Same lookup as fetchModel but for the stored multivariate row list, with the same
	 * BAD_REQUEST when absent.
	 */
	private TimeSeriesData fetchModelMultivariate(ModelKey modelKey) throws MLException{
		TimeSeriesData forecastCache = (TimeSeriesData) KryoWrapper
				.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelKey.getModelId()), 
						TimeSeriesData.class);

		if(forecastCache == null)
			throw new MLException(StatusCode.BAD_REQUEST, "Model not available !",null);

		return forecastCache;
	}

	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException {

		TimeSeriesData trainingData = fetchModelMultivariate(queryParameters.getModelKey());

		ForecastParameters parameters = (ForecastParameters) algorithmParameters;
		List<String> trainData = trainingData.getList();
		TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();

		// Rows are comma-separated with the timestamp in field 0, so field count minus one is the
		// number of variables; only the first row of each list is compared.
		if(trainData.get(0).split(",").length-1 != queryData.getList().get(0).split(",").length-1) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Dimention mismatch ! - train data and query data is not in same dimention !",null);
		}

		long currentStamp = Long.parseLong(queryData.getList().get(0).split(",")[0]);
		long previousStamp = Long.parseLong(trainData.get(trainData.size()-1).split(",")[0]);
		
		// The first query timestamp must be strictly later than the last stored one; an equal
		// timestamp is rejected.
		if(currentStamp <= previousStamp) {
			throw new MLException(StatusCode.BAD_REQUEST,
					" Timestamps are not in chronological order ! ",null);
		}
		
		// For an anomaly profile the horizon becomes the number of query rows, so each query row
		// gets a predicted value.
		if(parameters.isAnomalyProfile()) {
			parameters.setForecast(queryData.getList().size());
		}
		
		// The query rows are appended to the stored list, and queryData is pointed at the combined
		// list.
		trainData.addAll(queryData.getList());
		
		queryData.setList(trainData);
		

		String zuid = queryParameters.getModelKey().getZUID();	
		String modelId = queryParameters.getModelKey().getModelId();	
		FileStorageHandler impl = FileStorageHandler.getImplementation();
		// Model and property files are fetched from storage before anything is written locally.
		impl.fetchModel(modelId, zuid);
		impl.fetchProperty(modelId, zuid);

		// When the combined list has fewer than 7 rows, it is saved and persisted before
		// forecasting.
		if(queryData.getList().size() < 7) {
			KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), queryData);
			FileUtils.zipFolder(
					MLFiles.getModelFolderPath(modelId)+File.separator+"model",
					MLFiles.getModelFolderPath(modelId)+File.separator+"model.zip");
			impl.persistModel(modelId, zuid);
		}

		ForecastHandler handler = new ForecastHandler();
		
		// Forecasting runs on the loaded training data object with the possibly adjusted horizon.
		QueryResult result = handler.forecast(trainingData, parameters);

		TimeSeriesData updatedModel = new TimeSeriesData(trainData);
		
		int dataSize = 0;
		
		//Has extraPoints only for anomaly profile
		if(parameters.isAnomalyProfile()) {
			
			// The stored list is read again so that the rows appended are the anomaly-replaced
			// query points, not the raw query rows.
			TimeSeriesData copyOfTrainingData = fetchModelMultivariate(queryParameters.getModelKey());
			
			copyOfTrainingData.getList().addAll(parameters.getanomalyReplacedQueryPoints());
			
			dataSize = copyOfTrainingData.getList().size();

			// Keeps the last TRAIN_DATA_WINDOW rows. Example: a window of W and W+3 rows gives
			// startIndex 3.
			if(dataSize > ForecastParameters.TRAIN_DATA_WINDOW) {
				
				int startIndex = dataSize - ForecastParameters.TRAIN_DATA_WINDOW;
				
				trainData = new ArrayList<>(
						copyOfTrainingData.getList().subList(
								startIndex, dataSize));
				
				updatedModel.setList(trainData);
			} else {
				updatedModel.setList(copyOfTrainingData.getList());
			}
			
			KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedModel);

			
		}
		else {
			// Without an anomaly profile the combined list is saved as is unless it exceeds the
			// window.
			dataSize = queryData.getList().size();

			if(dataSize > ForecastParameters.TRAIN_DATA_WINDOW) {
				
				int startIndex = dataSize - ForecastParameters.TRAIN_DATA_WINDOW;
				
				trainData = new ArrayList<>(
						queryData.getList().subList(
								startIndex, dataSize));
				
				updatedModel.setList(trainData);
			}
			
			KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedModel);

		}
		
		
		
		
		// The model folder is zipped before persisting so storage receives the rewritten cache.
		FileUtils.zipFolder(
				MLFiles.getModelFolderPath(modelId)+File.separator+"model",
				MLFiles.getModelFolderPath(modelId)+File.separator+"model.zip");
		impl.persistModel(modelId, zuid);
				
		return result;
	}
}
