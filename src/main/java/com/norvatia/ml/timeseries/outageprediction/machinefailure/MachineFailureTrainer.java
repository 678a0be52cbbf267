/*
 * Trains a machine-failure model from time-series strings, and stores or deletes it according to
 * the storage type. train checks the observation count and runs the raw data through the outage
 * preprocessor. It then fits per-time statistics with the predictor and wraps them, together with
 * the predictor's query points, in a model object. That model goes to Redis with an expiry or is
 * serialized to a local file; on the file path, properties are written next and, for STRATUS
 * storage, the model folder is zipped and handed to the file storage handler. delete follows the
 * same split between Redis and file storage.
 */
package com.norvatia.ml.timeseries.outageprediction.machinefailure;

import com.norvatia.ml.pipeline.rpcamachinefailure.RPCAMachineFailureModel;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.outageprediction.preprocess.OutagePredictionPreprocess;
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
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MachineFailureTrainer extends Trainer {

  public MachineFailureTrainer()
  {

  }

  @Override
  public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException
  {
    // Callers must pass MachineFailureParameters, because any other subclass fails this cast with
    // ClassCastException before any work is done.
    MachineFailureParameters params = (MachineFailureParameters) algorithmParams;
    // The start time feeds trainingTime, which is reported only on the file-storage path.
    long startingTime = System.currentTimeMillis();
    ModelKey modelKey = trainerParams.getModelKey();
    MachineFailurePredictor predictor = new MachineFailurePredictor();
    TimeSeriesData data = (TimeSeriesData) trainerParams.getData();
    List<String> dataList = data.getList();
   
    // The check counts raw list entries rather than windows, and it runs before any preprocessing.
    if (dataList.size() < MachineFailureParameters.MIN_OBSERVATIONS)
    {
      throw new MLException(StatusCode.BAD_REQUEST, "Atleast 5 training are required ! !", null);
    }
  
    // This window size is the same outage window value that QueryResult later passes to
    // findOutageTime.
    OutagePredictionPreprocess preprocess = new OutagePredictionPreprocess().setWindowSize(params.getOutageWindow());
   // This call fills the preprocessor's features and timestamps, so it must run before the getters
   // on the next line read them.
   preprocess.preProcessTrainingData(dataList, params.getOutagesForPreProcessing(),params.getTrainTimeInterval());

    BasicStatistics[] models = predictor.trainModelAsFunctionOfTime(preprocess.getPreProcessedFeatures(), preprocess.getTimestamps(), params);
    // queryPoints is read from the same predictor right after training, so it holds whatever that
    // call left there.
    ArrayList<List<Double> > windowBatches = predictor.queryPoints;
    RPCAMachineFailureModel trainedModel = new RPCAMachineFailureModel(windowBatches, models);
    JSONObject trainingResult = new JSONObject();
    if (storage.equals(Storage.REDIS))
    {
      // The key expires after 604800 seconds (7 x 24 x 3600, or seven days). This branch writes no
      // properties and reports no training time.
      Redis.getCluster().setex(modelKey.generateRedisKey().getBytes(), 604800, KryoWrapper.objectToBytes(trainedModel));
    }
    else
    {
      // All non-Redis storage writes the model to the local outage-prediction path first.
      // postTrainProcess uploads it only for STRATUS.
      KryoWrapper.objectToFile(MLFiles.getOutagePredictionModelPath(modelKey.getModelId()), trainedModel);
      // Properties receive an empty result object, so trainingTime is not stored with them.
      writeProperties(trainerParams, algorithmParams, new JSONObject());
      postTrainProcess(modelKey, storage);
      trainingResult.put("trainingTime", System.currentTimeMillis() - startingTime);
    }
    trainingResult.put("modelId", modelKey.getModelId());
    return trainingResult;
  }

  /**
   * Not supported.
   */
  protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException
  {
    return null;
  }

  public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage)
      throws MLException
  {
    return new JSONObject();
  }

  @Override
  public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException
  {
    // A Redis model is removed by its key alone, and no local files are touched.
    if (storage.equals(Storage.REDIS))
    {
      Redis.getCluster().del(modelKey.generateRedisKey());
      return new JSONObject().put("message", "Model deleted");
    }

    String modelId = modelKey.getModelId();
    String zuid = modelKey.getZUID();
    // The local folder is removed first, and then the storage handler deletes the stored model and
    // property copies for this id and ZUID.
    FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelKey.getModelId()));
    FileStorageHandler.getImplementation().deleteModel(modelId, zuid);
    FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);

    return new JSONObject().put("message", "Model deleted");
  }

  protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException
  {
    if (storage.equals(Storage.STRATUS))
    {
      String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
      FileUtils.zipFolder(modelDir, modelDir + ".zip");
      FileStorageHandler impl = FileStorageHandler.getImplementation();
      impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
      impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
    }
    
  }

  /**
   * Updates re-upload through postTrainProcess, which checks for STRATUS again on its own.
   */
  protected void postUpdateProcess(ModelKey modelKey, UpdateType updateType, Storage storage) throws MLException
  {
    if (storage.equals(Storage.STRATUS))
    {
      postTrainProcess(modelKey, storage);
    }
  }

  @Override
  protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, JSONObject trainingResult) throws MLException
  {
    super.writeProperties(trainerParams, algorithmParams, trainingResult);
  }

}
