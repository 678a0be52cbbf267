/*
 * Answers a query against a model stored in Redis that pairs a matrix sketch with running
 * statistics for each named quantity. The model is loaded by its key and its sketch is loaded into
 * a fresh MatrixSketching. Each query value is added to a copy of its key's statistics, and the
 * resulting mean and standard deviation are run through detect. Keys whose detect explanation
 * marks index 0 with "0" are returned with their raw values and their stored statistics stay
 * unchanged. Every other key has its updated statistics kept. The sketch and statistics are then
 * written back to Redis in one save.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsOnDqQuery extends Query {

  /**
   * Left empty, so this query performs no algorithm check on the model key.
   */
  @Override
  protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

  }

  @Override
  protected QueryResponse queryModel(QueryParameters queryParameters,
      AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
    // Anything other than Redis is rejected with BAD_REQUEST before any model is loaded.
    if (!storage.equals(Storage.REDIS)) {
      throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only !",
          null);
    }
    // Assumes the caller passes MatrixSketchingParameters; any other type fails here with a
    // ClassCastException.
    MatrixSketchingParameters matrixSketchingParameters =
        (MatrixSketchingParameters) algorithmParameters;
    String redisKey = queryParameters.getModelKey().generateRedisKey();
    MsOnDqModel dQModel = pullFromRedis(redisKey);
    // The sketch is read back after the loop and saved, so any change detect makes to it carries
    // over to the next query.
    MatrixSketching matrixSketching = new MatrixSketching();
    matrixSketching.setSketch(dQModel.getSketch());

    // set query data
    TimeSeriesData tsData = (TimeSeriesData) queryParameters.getData();
    if (!tsData.isQueryJSON()) {
      throw new MLException(StatusCode.BAD_REQUEST, "queryJSON is null !", null);
    }
    JSONObject queryJSON = tsData.getQueryJSON();
    if (queryJSON.isEmpty()) {
      throw new MLException(StatusCode.BAD_REQUEST, "queryJOSN is empty !", null);
    }

    HashMap<String, BasicStatistics> derivedQuantities = dQModel.getDerivedQuantities();
    BasicStatistics eachStatistics = null;
    // A reused two-row, one-column matrix: row 0 holds the mean and row 1 the standard deviation,
    // overwritten for each key.
    double msQuery[][] = new double[2][1];
    double eachQueryValue = 0L;
    JSONObject explanation = new JSONObject();
    Map<Integer, Map<String, Double>> eachMSResult = null;
    for (String eachKey : queryJSON.keySet()) {
      // Get data point value for the key
      try {
        // A value that is not numeric aborts the whole query, so no statistics from earlier keys
        // get saved.
        eachQueryValue = queryJSON.getDouble(eachKey);
      } catch (JSONException jException) {
        throw new MLException(StatusCode.BAD_REQUEST, "Invalid query value for " + eachKey + " !",
            null);
      }
      //update derived storage
      if (derivedQuantities.containsKey(eachKey)) {
        // Works on a clone, so the stored statistics only change if the branches below put the
        // updated copy back.
        eachStatistics = SerializationUtils.clone(derivedQuantities.get(eachKey));
        eachStatistics.updateStatistics(eachQueryValue);
      } else {
        // A key with no stored statistics starts from this single value.
        eachStatistics = new BasicStatistics(new double[] {eachQueryValue});
      }

      // The point goes to detect with both entropy totals off, formula 7, month 0 and STATIC
      // granularity. The timestamp is built from 0 in the configured time zone, and the remaining
      // options come from the parameters.
      msQuery[0][0] = eachStatistics.getMean();
      msQuery[1][0] = eachStatistics.getStandardDeviation();

      // Match query agains MLModel
      matrixSketching.detect(
          MatrixUtils.createRealMatrix(msQuery), // queryData
          false, // queryIsNegative
          false, // totalAboveAbosulteEntropy
          false, // totalAboveRelativeEntropy
          matrixSketchingParameters.isCount(), // totalAboveAbosulte
          matrixSketchingParameters.isPercentage(), // totalAbovePercentage
          matrixSketchingParameters.reportAsInteger(), // reportAsInteger
          matrixSketchingParameters.isSuppressNegatives(), // suppressNegatives
          matrixSketchingParameters.updateOnQuery(), // updateOnQuery
          7, // algorithmFormula
          matrixSketchingParameters.getCriterionValue(), // changeRateThreshold
          0.0, // currentMonth
          matrixSketchingParameters.getCriterion(), // detectionCriterion
          null, // percentInterval
          StreamingAnomalyDetector.getCurrentTimeInstance(0L,
              matrixSketchingParameters.getTimeZoneId()), // currentTimestamp
          StreamingAnomalyDetector.Granularity.STATIC, // granularity
          matrixSketchingParameters.getAttributeOrder(), // attributeOrder
          matrixSketchingParameters.getRpcaThreshold(), // rpcaThreshold
          matrixSketchingParameters.getRpcaFilterAnomaliesBelow(), // rpcaFilterAnomalies
          matrixSketchingParameters.getRpcaFilterUpperAnomaliesBelow(), // rpcaFilterUpperAnomalies
          matrixSketchingParameters.getRpcaFilterLowerAnomaliesBelow() // rpcaFilterLowerAnomalies
      );
      // Only index 0 is inspected, since the query matrix has a single column.
      eachMSResult = matrixSketching.getExplanation();
      // For example, cpu=95 with an explanation of {0:{"0":…}} adds "cpu":95 to the response and
      // drops the updated statistics. A missing index 0, or one without "0", keeps them instead.
      if (eachMSResult.containsKey(0)) {
        if (eachMSResult.get(0).containsKey("0")) {
          explanation.put(eachKey, eachQueryValue);
        } else {
          derivedQuantities.put(eachKey, eachStatistics);
        }
      } else {
        derivedQuantities.put(eachKey, eachStatistics);
      }
    }
    // Reached only when every key parsed, so a failed query leaves Redis untouched.
    dQModel.setSketch(matrixSketching.getSketch());
    // The save below uses an expiry of 604800 seconds (seven days). Each query rewrites the model
    // and so restarts that period.
    dQModel.setDerivedQuantities(derivedQuantities);
    // save model in redis
    Redis.getCluster().setex(redisKey.getBytes(), 604800,
        KryoWrapper.objectToBytes(dQModel));
    // The response carries only the keys flagged above; it is an empty object when none were
    // flagged.
    return new QueryResult(explanation);
  }

  /**
   * Throws BAD_REQUEST when the key is absent and otherwise deserializes the bytes with Kryo as an
   * MsOnDqModel.
   */
  private MsOnDqModel pullFromRedis(String redisKey) throws MLException {
    byte[] modelFromRedis = Redis.getCluster().get(redisKey.getBytes());
    if (modelFromRedis == null) {
      throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);
    }
    return (MsOnDqModel) KryoWrapper.bytesToObject(modelFromRedis, MsOnDqModel.class);
  }
}
