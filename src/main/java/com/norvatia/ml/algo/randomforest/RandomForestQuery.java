/*
 * Answers queries against a saved random forest. The target type in the algorithm parameters picks
 * classification (ORDINAL) or regression, and that choice decides which class is read back from
 * the model path with Kryo. The query rows are checked against the loaded forest, predictions are
 * made, and the training metrics stored in that forest are copied into the result. Because the
 * target type also decides the class that is deserialized, it must match the type used when the
 * model was trained.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.KryoWrapper;


public class RandomForestQuery extends Query {

  /**
   * @purpose Query the Model and return the result. <br>
   *
   * If Target type is ORDINAL then Classification is Performed else Regression is Performed
   * (Classification Performance Metrics-
   * ClassificationAccuracy,OutOfBagClassificationAccuracy,Regression
   * Performance Metrics (RegressionRMSE,OutOfBagRegressionRMSE).<br>
   */
  @Override
  protected QueryResponse queryModel(
      QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage)
      throws MLException {
    // The model id picks the file; RandomForestTrainer saves the forest under the same
    // MLFiles.getRandomForestModelPath(modelId).
    String modelId = queryParameters.getModelKey().getModelId();
    // Null or empty point lists are rejected before any model file is read, so the later get(0)
    // calls always find a first row.
    if (((LabelledData) queryParameters.getData()).getQueryPoints() == null
        || ((LabelledData) queryParameters.getData()).getQueryPoints().isEmpty()) {
      throw new MLException(StatusCode.BAD_REQUEST, " Atleast one query point is mandatory ! ", null);
    }
    // Only ORDINAL selects classification; every other target type falls through to the regression
    // branch.
    if (((RandomForestParameters) algorithmParameters)
        .getTargetType()
        .equals(DecisionTreeBuilder.TargetType.ORDINAL)) {
      RandomForest rfClassifier =
          (RandomForest)
              KryoWrapper.fileToObject(
                  MLFiles.getRandomForestModelPath(modelId), RandomForestClassification.class);
      // Only the first query row's width is compared with the stored feature count, which counts
      // columns before zero-variance ones were dropped; later rows are not checked here.
      if (rfClassifier.getFeatureSize()
          != ((LabelledData) queryParameters.getData()).getQueryPoints().get(0).size()) {
        throw new MLException( "Training Data's No. of features does not match with Query Data !", null);
      }
      // Raises an error when the loaded forest holds a nonzero regression RMSE while the
      // parameters ask for ORDINAL, or a nonzero classification accuracy while they ask for
      // CONTINUOUS.
      if ((rfClassifier.getClassificationAccuracy() != 0.0
              && ((RandomForestParameters) algorithmParameters)
                  .getTargetType()
                  .equals(DecisionTreeBuilder.TargetType.CONTINUOUS))
          || (rfClassifier.getRegressionRMSE() != 0.0
              && ((RandomForestParameters) algorithmParameters)
                  .getTargetType()
                  .equals(DecisionTreeBuilder.TargetType.ORDINAL))) {
        throw new MLException(
            "TargetType of query points parameters does not match with Trained Model parameters", null);
      }
      // A fresh instance runs the query, and the loaded forest is passed in as the model to query.
      RandomForest classifier = new RandomForestClassification();

      // Results are paired with the accuracy figures recorded when this forest was trained, not
      // figures computed from the query points.
      QueryResult result =
          new QueryResult()
              .setResults(
                  classifier.randomForestQuery(
                      ((LabelledData) queryParameters.getData()).getQueryPoints(), rfClassifier))
              .setOutOfBagClassificationAccuracy(rfClassifier.getOutOfBagClassificationAccuracy())
              .setClassificationAccuracy(rfClassifier.getClassificationAccuracy());

      if (result.getResults().isEmpty())
        throw new MLException( "Give atleast one query point to fetch the result !", null);

      return result;
    } else {
      // Mirrors the classification path but skips the metric-based type check and copies RMSE
      // values instead of accuracies.
      RandomForest rfRegressor = (RandomForest)
          KryoWrapper.fileToObject(MLFiles.getRandomForestModelPath(modelId),
              RandomForestRegression.class);

      if (rfRegressor.getFeatureSize()
          != ((LabelledData) queryParameters.getData()).getQueryPoints().get(0).size()) {
        throw new MLException("Training Data's No. of features does not match with Query Data !", null);
      }

      // As with classification, a new instance does the work; the second overload in
      // RandomForestRegression reads the trees and zero-variance indices from rfRegressor.
      RandomForest regressor = new RandomForestRegression();
      QueryResult result =
          new QueryResult()
              .setResults(
                  regressor.randomForestQuery(
                      ((LabelledData) queryParameters.getData()).getQueryPoints(), rfRegressor))
              .setOutOfBagRegressionRMSE(rfRegressor.getOutOfBagregressionRMSE())
              .setRegressionRMSE(rfRegressor.getRegressionRMSE());

      if (result.getResults().isEmpty())
        throw new MLException( "Give atleast one query point to fetch the reuslt !", null);

      return result;
    }
  }
}
