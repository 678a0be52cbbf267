package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Train side of the forecasting algorithm. It fits a single series and caches it for
 * ForecastQuery, or stores raw multivariate rows for later querying.
 */
public class ForecastTrainer extends Trainer{

	/**
	 * This method is used to train timeseries data using the Forecast Algorithm.
	 * The fitted model is cached so that query operations can be performed later when new data is added.
	 * Forecasts are used for adaptive threshold computation to check the observations.
	 * Returns Forecast object containing model estimates, forecasting points and thresholds.
	 * 
	 * @param timestamps - input times stamps in ArrayList
	 * @param timeSeries - input single time series data in ArrayList
	 * @param parameters - ForecastParameters object such as Additional details like interval, outlier window etc.
	 * @param modelKey - key of the model to be cached
	 * @return Forecast object containing fitting points,forecasts and thresholds  
	 * 
	 */
	public Forecast train(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters, ModelKey modelKey) throws MLException{

		//Check integrity of input time series and mappings with timestamps and test with data creation errors
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 7);

		// Training always writes the forecast cache, so retain must be set.
		if(!parameters.isRetain())
			throw new MLException(StatusCode.BAD_REQUEST,"Must retain data in Train phase !",null);

		//Forecast handler
		ForecastHandler handler = new ForecastHandler();

		//Forecast model
		Forecast forecastResult = 

				handler.singleSeriesForecast (timestamps, timeSeries, 
						parameters.getInterval() == null ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) 
								: parameters.getInterval(), //Most recurrent interval if not passed as arguments
								parameters.getValidateFrequencies()!=null && parameters.getValidateFrequencies().length!=0 ? 
										parameters.getValidateFrequencies()[0] : true, //Frequency validation
										parameters.isSmoothenAnomalies(), 
										parameters.getForecast(), 
										parameters.getFrequencies()!=null && parameters.getFrequencies().length!=0 ? 
												parameters.getFrequencies()[0] : -1, //Frequency
												parameters.isDetectLevelShift(), 
												parameters.getForecastModels()!=null && parameters.getForecastModels().length!=0 ? 
														parameters.getForecastModels()[0] : ForecastParameters.ForecastModel.BLEND_2, //Forecast model
														//default is BLEND_2
														ForecastParameters.STLModel.COMPETE, new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters());

		//Set forecast
		double[] estimates = forecastResult.getEstimates();
		// The forecasts are the last getForecast() estimates, the same rule the query path
		// applies.
		double[] forecasts = Arrays.copyOfRange(estimates,estimates.length-parameters.getForecast(),estimates.length);
		forecastResult.setForecast(parameters,forecasts);

		//Adaptive thresholds
		handler.frameAdaptiveThresholds(forecastResult,parameters);

		// The tracker starts at 1 because ForecastQuery increments it before comparing with
		// modelCheck.
		ForecastCache model = new ForecastCache(forecastResult).setModelCheckTrack(1);

		KryoWrapper.objectToFile(MLFiles.getForecastCacheModelPath(modelKey.getModelId()), model);

		return forecastResult;
	}


	/**
	 * This method is used to delete the model folder of the given model.
	 * 
	 * @param modelKey - key of the model to delete
	 * @throws MLException
	 */
	public void delete(ModelKey modelKey) throws MLException{
		FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelKey.getModelId()));
	}



	/**
	 * Only createModel is timed. The properties are written before the model is persisted.
	 */
	@Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams,
			Storage storage) throws MLException {
		long startingTime = System.currentTimeMillis();
		JSONObject trainingResult = createModel(trainerParams, algorithmParams);

		long trainingTime = System.currentTimeMillis() - startingTime;
		
		trainingResult.put("trainingTime", trainingTime);
		
		writeProperties(trainerParams, algorithmParams, trainingResult);
		
		postTrainProcess(trainerParams.getModelKey(), storage);
		
		return trainingResult
				.put("modelId", trainerParams.getModelKey().getModelId());
	}

	
	/**
	 * No fitting happens here. The raw rows are stored as the multivariate cache that queryModel
	 * and update read.
	 */
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException {

		TimeSeriesData data = (TimeSeriesData) trainerParameters.getData();
		
		KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(trainerParameters.getModelKey().getModelId()), data);
		
		return new JSONObject();
	}
	
	/**
	 * Zipping and persisting happen only for STRATUS storage. For other storage the files stay
	 * local.
	 */
	protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
		
		if(storage.equals(Storage.STRATUS)) {
			
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			
			String modelDir = MLFiles.getModelModelFolderPath(modelId);

			FileUtils.zipFolder(modelDir, modelDir+".zip");

			FileStorageHandler impl = FileStorageHandler.getImplementation();
			impl.persistModel(modelId, userId);
			impl.persistProperty(modelId, userId);
			
		}
	}
	
	/**
	 * Either replaces the stored rows (retrain) or appends to them. The archive is fetched and
	 * unzipped first so the cache file can be read and rewritten.
	 */
	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType,
			Storage storage) throws MLException {
		
		if(((TimeSeriesData) updateParams.getData()).getList() == null) {
			
				throw new MLException(StatusCode.BAD_REQUEST,"UpdateFile is required!",null);
		}
		
		long startingTime = System.currentTimeMillis();

		JSONObject updateResult = new JSONObject();
		
		String modelId = updateParams.getModelKey().getModelId();
		String zuid = updateParams.getModelKey().getZUID();
		
		FileStorageHandler impl = FileStorageHandler.getImplementation();
		impl.fetchModel(modelId, zuid);
		impl.fetchProperty(modelId, zuid);
		checkAlgorithmMisMatch(updateParams.getModelKey());
		
		FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), 
				MLFiles.getModelFolderPath(modelId)+File.separator+"model");
		
		// Retrain discards all stored rows and keeps only the update data, with no dimension or
		// timestamp checks.
		if(((ForecastParameters)algorithmParams).isReTrain()) {

			TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();
			KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updateData);
			
			FileUtils.zipFolder(
					MLFiles.getModelFolderPath(modelId)+File.separator+"model",
					MLFiles.getModelFolderPath(modelId)+File.separator+"model.zip");
			impl.persistModel(modelId, zuid);
			
			long trainingTime = System.currentTimeMillis() - startingTime;

			updateResult
			.put("trainingTime", trainingTime)
			.put("message", "ModelUpdated");
			
			return updateResult;
		}

		TimeSeriesData trainingData = (TimeSeriesData) KryoWrapper.fileToObject(MLFiles.getForecastMultivariateCacheModelPath(modelId), TimeSeriesData.class);
		TimeSeriesData updateData = (TimeSeriesData) updateParams.getData();

		List<String> trainData = trainingData.getList();

		if(trainData.get(0).split(",").length-1 != updateData.getList().get(0).split(",").length-1) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Dimention mismatch ! - train data and update data is not in same dimention !",null);
		}

		long currentStamp = Long.parseLong(updateData.getList().get(0).split(",")[0]);
		long previousStamp = Long.parseLong(trainData.get(trainData.size()-1).split(",")[0]);

		// Unlike queryModel, an update may start at the same timestamp as the last stored row.
		if(currentStamp < previousStamp) {
			throw new MLException(StatusCode.BAD_REQUEST,
					" Timestamps are not in chronological order ! ",null);
		}

		// Nothing is trimmed here, so the stored rows can grow beyond TRAIN_DATA_WINDOW until a
		// query trims them.
		trainData.addAll(updateData.getList());

		TimeSeriesData updatedData = new TimeSeriesData(trainData);

		KryoWrapper.objectToFile(MLFiles.getForecastMultivariateCacheModelPath(modelId), updatedData);

		FileUtils.zipFolder(
				MLFiles.getModelFolderPath(modelId)+File.separator+"model",
				MLFiles.getModelFolderPath(modelId)+File.separator+"model.zip");

		impl.persistModel(modelId, zuid);

		long trainingTime = System.currentTimeMillis() - startingTime;
		
		updateResult.put("trainingTime", trainingTime);
				
		return updateResult;

	}

}
