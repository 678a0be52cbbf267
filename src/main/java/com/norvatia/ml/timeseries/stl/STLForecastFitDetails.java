/*
 * Holds the per-point trend, seasonal and residual arrays behind an STL forecast, together with
 * the model kind, the seasonality strength and, for multiplicative fits, the log series. One
 * constructor stores the arrays from a fitted decomposition by reference. The other builds a flat
 * forecast from a mean, with zero trend and season, so that the parts recombine to that mean.
 */
package com.norvatia.ml.timeseries.stl;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;

import java.util.Arrays;

public class STLForecastFitDetails {

  private double seasonalityStrength = 0;
  private double[] trend = null;
  private double[] season = null;
  private double[] residual = null;
  private double[] logTransformedSeries = null;

  private ForecastParameters.STLModel stlModel = ForecastParameters.STLModel.COMPETE;

  public STLForecastFitDetails(double[] trend, double[] season, double[] residual, ForecastParameters.STLModel stlModel,
      double seasonalityStrength) {
    this.trend = trend;
    this.season = season;
    this.residual = residual;
    this.stlModel = stlModel;
    this.seasonalityStrength = seasonalityStrength;
  }

  /**
   * Additive: residual is filled with mean, so trend+season+residual equals mean at each point.
   * Multiplicative: residual holds log(mean), so exp of the sum is mean again; mean 5 stores about
   * 1.609 everywhere, and mean 0 stores 0.
   */
  public STLForecastFitDetails(double mean, int dimension, ForecastParameters.STLModel stlModel) {

    trend = new double[dimension];
    season = new double[dimension];
    residual = new double[dimension];

    if (stlModel.equals(ForecastParameters.STLModel.MULTIPLICATIVE)) {

      logTransformedSeries = new double[dimension];

      Arrays.fill(logTransformedSeries, (mean == 0 ? 0 : Math.log(mean)));

      // residual and logTransformedSeries are now the same array, so a write through one shows in
      // the other.
      residual = logTransformedSeries;
      this.stlModel = stlModel;
    }

    else {
      Arrays.fill(residual, mean);
      this.stlModel = ForecastParameters.STLModel.ADDITIVE;
      seasonalityStrength = 0;
    }
  }

  public STLForecastFitDetails setLogTransformedSeries(double[] logTransformedSeries) {
    this.logTransformedSeries = logTransformedSeries;

    return this;
  }

  public double[] getLogTransformedSeries() {
    return logTransformedSeries;
  }

  public double[] getTrend() {
    return trend;
  }

  public double[] getSeason() {
    return season;
  }

  public double[] getResidual() {
    return residual;
  }

  public ForecastParameters.STLModel getSTLModel() {
    return stlModel;
  }

  public double getSeasonalityStrength() {
    return seasonalityStrength;
  }
}
