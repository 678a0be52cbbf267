/*
 * Splits a time series into trend, seasonal and remainder parts with an STL library, and forecasts
 * from those parts. The static components method picks the period itself from the spectrum and
 * returns the parts as JSON. For forecasting, the two-argument constructor fixes the period.
 * additiveModel and multiplicativeModel each decompose the series, extend every part to the
 * horizon and sum the parts, and bestSTLModel runs both and keeps the one with the lower RMSE. The
 * hyperparameters field is shared state written by the component forecasters and read when
 * PerformanceIndicators is built.
 */
package com.norvatia.ml.timeseries.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.stream.DoubleStream;

import org.json.JSONObject;

public class STLDecomposition {

  /**
   * Set only by the two-argument constructor; after the no-arg constructor, decompose fails inside
   * the model methods and surfaces as the 5011 MLException.
   */
  private StlDecomposition stl = null;
  /**
   * Count handed to PerformanceIndicators. forecastTrendComponent writes 2 and
   * forecastResidualComponent then writes 4, and both model methods call the residual forecaster
   * last, so the value used is 4.
   */
  private int hyperparameters = 0;

  public STLDecomposition() {}

  public STLDecomposition(int instants, int frequency) {
    stl = new StlDecomposition(frequency);
  }

  public static JSONObject components(TimeSeriesData timeSeriesData) throws MLException {

    /* Fetch the series and timestamps from the request body in refined format */
    RefineTimeSeries refine = new RefineTimeSeries((ArrayList) timeSeriesData.getList());

    double[] dummyTime = refine.getDummyTime();
    double[] series = refine.getSeries();

    /*
     * Find the STL frequency - if the trend is present in the series then extract the trend first
     * and then higher frequency from the residual series
     */
    TrendHandler trendHandler = new TrendHandler(refine);
    // The spectrum is taken on detrended data when a trend is found, so a slow trend does not
    // dominate the top frequency; the decomposition itself still runs on the raw series.
    FrequencyDomainOperations fDomain = trendHandler.isTrendDetected()
        ? new FrequencyDomainOperations(trendHandler.detrend(refine.getSeries()), false)
        : new FrequencyDomainOperations(series, false);

    // The same value serves as the STL period and is returned under "frequency".
    int stlFrequency = fDomain.getTopValidFrequency(7);
    StlDecomposition stl = new StlDecomposition(stlFrequency);
    StlResult stlComponents = stl.decompose(dummyTime, series);

    double seasonalityStrength = ComputeSeasonalityStrength(stlComponents);

    return new JSONObject().put("frequency", stlFrequency).put("timestamps", refine.getTime()).put("series", series)
        .put("trendComponent", stlComponents.getTrend()).put("seasonalComponent", stlComponents.getSeasonal())
        .put("residualComponent", stlComponents.getRemainder()).put("seasonalityStrength", seasonalityStrength);
  }

  public Forecast bestSTLModel(double[] time, double[] series, int frequency, int forecastPoints, long lastTimestamp,
      long interval) throws MLException {

    double additiveRMSE = 0.0;

    Forecast additiveResults = null;
    Forecast multiplicativeResults = null;

    // The additive model is tried first; if it throws, the multiplicative model becomes the only
    // candidate, and its own failure is rethrown with its message.
    try {
      additiveResults = additiveModel(time, series, frequency, forecastPoints, lastTimestamp, interval);
      additiveRMSE = additiveResults.getPerformanceIndicators().getRMSE();
    } catch (MLException additiveException) {
      try {
        return multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval);
      } catch (MLException multiplicativeException) {
        throw new MLException(multiplicativeException.getLocalizedMessage(), null);
      }
    }

    try {

      multiplicativeResults = multiplicativeModel(time, series, frequency, forecastPoints, lastTimestamp, interval);

      // The comparison is strict, so a tie goes to the multiplicative model: an RMSE of 3.2
      // against 3.2 returns the multiplicative result.
      if (additiveRMSE < multiplicativeResults.getPerformanceIndicators().getRMSE()) {
        return additiveResults;
      } else {
        return multiplicativeResults;
      }

    } catch (MLException multiplicativeException) {
      return additiveResults; // the additive model stands alone
    }
  }

  public Forecast additiveModel(double[] time, double[] series, int frequency, int forecastPoints, long lastTimestamp,
      long interval) throws MLException {
    try {

      StlResult stlDecomposition = stl.decompose(time, series);

      double[] forecastedTrendComponent = forecastTrendComponent(time, stlDecomposition.getTrend(), forecastPoints);
      double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), forecastPoints,
          frequency);
      double[] forecastedResidualComponent = forecastResidualComponent(time, stlDecomposition.getRemainder(),
          forecastPoints);

      // Each component array holds instants + forecastPoints entries, the fitted part followed by
      // the horizon, and the loop below relies on that length.
      int instants = time.length;
      int totalInstants = instants + forecastPoints;
      double[] additiveModelEstimate = new double[totalInstants];

      /* Estimate = trend + season + residual */
      for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++)
        additiveModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(forecastedTrendComponent[eachInstant]
            + forecastedSeasonalComponent[eachInstant] + forecastedResidualComponent[eachInstant]);

      // Seasonality strength is measured on the decomposition of the observed series, not on the
      // extended components.
      return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS,
          new PerformanceIndicators(series, additiveModelEstimate, true, hyperparameters), additiveModelEstimate)
              .setSTLForecastFitDetails(new STLForecastFitDetails(forecastedTrendComponent,
                  forecastedSeasonalComponent, forecastedResidualComponent, ForecastParameters.STLModel.ADDITIVE,
                  ComputeSeasonalityStrength(stlDecomposition)));

    } catch (Exception exception) {
      // Any failure, including a null stl or a regression error, is replaced by this one
      // MLException, so the original cause is not passed on.
      throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5011, Could not decompose using STL !", null);
    }
  }

  public Forecast multiplicativeModel(double[] time, double[] series, int frequency, int forecastPoints,
      long lastTimestamp, long interval) throws MLException {

    try {

      // STL runs on the log series so that exp of the summed parts turns them into factors:
      // exp(t+s+r) = e^t·e^s·e^r.
      double[] logSeries = TimeSeriesUtils.findLog(series);
      StlResult stlDecomposition = stl.decompose(time, logSeries);

      double[] forecastedTrendComponent = forecastTrendComponent(time, stlDecomposition.getTrend(), forecastPoints);
      double[] forecastedSeasonalComponent = forecastSeasonalComponent(stlDecomposition.getSeasonal(), forecastPoints,
          frequency);
      double[] forecastedResidualComponent = forecastResidualComponent(time, stlDecomposition.getRemainder(),
          forecastPoints);

      int instants = time.length;
      int totalInstants = instants + forecastPoints;
      double[] multiplicativeModelEstimate = new double[instants + forecastPoints];

      /* Estimate = exp(trend + season + residual) of the log-transformed series */
      for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++)
        multiplicativeModelEstimate[eachInstant] = MathUtils.twoDecimalFormat(Math.exp(
            forecastedTrendComponent[eachInstant] + forecastedSeasonalComponent[eachInstant]
                + forecastedResidualComponent[eachInstant]));

      return new Forecast(frequency, ForecastParameters.ForecastModel.STL_MODELS,
          new PerformanceIndicators(series, multiplicativeModelEstimate, true, hyperparameters),
          multiplicativeModelEstimate).setSTLForecastFitDetails(new STLForecastFitDetails(forecastedTrendComponent,
              forecastedSeasonalComponent, forecastedResidualComponent, ForecastParameters.STLModel.MULTIPLICATIVE,
              ComputeSeasonalityStrength(stlDecomposition)).setLogTransformedSeries(logSeries));

    } catch (Exception exception) {
      // Same message as the additive path, but reported as a bad request.
      throw new MLException(StatusCode.BAD_REQUEST, "5011, Could not decompose using STL !", null);
    }
  }

  public double[] forecastTrendComponent(double[] time, double[] trendComponent, int forecastPoints) throws MLException {

    // Overwritten to 4 by forecastResidualComponent when both run in the order the model methods
    // use.
    hyperparameters = 2;

    int instants = time.length;
    int totalDimension = instants + forecastPoints;

    double[][] independentVariables = new double[instants][1];

    for (int eachInstant = 0; eachInstant < instants; eachInstant++)
      independentVariables[eachInstant][0] = time[eachInstant];

    // Fits trend = a + b·time by ordinary least squares, with the given time values as the only
    // regressor.
    QueryResult regressionFit = new FitRegressionModel().fit(trendComponent, independentVariables,
        new OLSRegressionParameters().setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR));

    double[] predictFor = new double[totalDimension];

    // Prediction inputs are the positions 1 to instants+forecastPoints, not the time values. With
    // 10 instants and 3 forecast points it predicts at 1 through 13.
    for (int eachForecastPoint = 0; eachForecastPoint < totalDimension; eachForecastPoint++)
      predictFor[eachForecastPoint] = eachForecastPoint + 1;

    return new ComputePredictions().predict(predictFor, regressionFit);
  }

  public double[] forecastSeasonalComponent(double[] seasonalComponent, int forecastPoints, int frequency)
      throws MLException {

    int learningSize = seasonalComponent.length;

    double[] forecast = new double[learningSize + forecastPoints];

    // The first learningSize entries keep the fitted seasonal values unchanged.
    System.arraycopy(seasonalComponent, 0, forecast, 0, learningSize);

    // Each new point copies the value at the same phase within the first period. With learningSize
    // 10 and frequency 4, points 10, 11 and 12 take indices 2, 3 and 0. frequency must be positive
    // or the modulo throws; with forecastPoints 0 nothing is added.
    for (int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++)
      forecast[learningSize + eachForecastPoint] = forecast[(learningSize + eachForecastPoint) % frequency];

    // Fitted and extended values alike are rounded to two decimals.
    return DoubleStream.of(forecast).map(value -> MathUtils.twoDecimalFormat(value)).toArray();

  }

  public double[] forecastResidualComponent(double[] time, double[] residualComponent, int forecastPoints)
      throws MLException {

    // This value is the one left in place for PerformanceIndicators, because the model methods
    // call this forecaster after the trend one.
    hyperparameters = 4;

    int instants = time.length;
    int totalDimension = instants + forecastPoints;

    double[][] independentVariables = new double[instants][1];

    for (int eachInstant = 0; eachInstant < instants; eachInstant++)
      independentVariables[eachInstant][0] = time[eachInstant];

    // The residual gets the same straight-line extension as the trend, over the same 1-based
    // positions.
    QueryResult regressionFit = new FitRegressionModel().fit(residualComponent, independentVariables,
        new OLSRegressionParameters().setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR));

    double[] predictFor = new double[totalDimension];

    for (int eachForecastPoint = 0; eachForecastPoint < totalDimension; eachForecastPoint++)
      predictFor[eachForecastPoint] = eachForecastPoint + 1;

    return new ComputePredictions().predict(predictFor, regressionFit);
  }

  /*
   * Maximum seasonality is 1 when the series is perfectly periodic and when residual is zero Strong
   * seasonality is denoted with high seasonality strength
   */
  public static double ComputeSeasonalityStrength(StlResult stlResult) throws MLException {

    double[] residual = stlResult.getRemainder();
    double[] seasonal = stlResult.getSeasonal();

    int length = residual.length;
    double[] residualPlusSeasonal = new double[length];

    for (int eachInstant = 0; eachInstant < length; eachInstant++)
      residualPlusSeasonal[eachInstant] = residual[eachInstant] + seasonal[eachInstant];

    // Strength is 1 − Var(R)/Var(S+R). With Var(R)=1 and Var(S+R)=4 it is 0.75; a residual as
    // variable as seasonal plus residual gives 0 or less.
    double seasonalityStrength = 1
        - new BasicStatistics(residual).getVariance() / new BasicStatistics(residualPlusSeasonal).getVariance();

    // Negative results are clamped to 0. A NaN from two zero variances also fails the test and
    // yields 0.
    return seasonalityStrength > 0 ? seasonalityStrength : 0;
  }
}
