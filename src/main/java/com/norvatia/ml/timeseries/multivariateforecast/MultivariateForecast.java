/*
 * Holds the result of a forecasting run over several series and turns it into a JSON array with
 * toJSON. Callers build it with one of the two constructors, then chain the setters, each of which
 * returns this, to add the horizon, lag settings, AIC and other run values. toJSON always reads
 * eachSeriesPI and isMultivariate. Its multivariate branch also reads estimateMatrix,
 * forecastPoints, optimalLags or optimalLag, maxLag and consolidatedAIC, so these must be set
 * before the call. forecastVsTime, refinedSeries, trainSplit, interval, lastTimeStamp and fevd are
 * only stored and returned here.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.wrapper.util.MathUtils;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultivariateForecast {
	/**
	 * Per-timestamp forecast output supplied by the caller; toJSON does not read it.
	 */
	private JSONArray forecastVsTime = null;
	/**
	 * Lag chosen for each series, indexed like eachSeriesPI; when null, toJSON reports the single
	 * optimalLag for every series.
	 */
	private int[] optimalLags = null;
	/**
	 * The column index matches the series index in eachSeriesPI; toJSON passes its row count minus
	 * forecastPoints to MatrixUtils.getColumn for the forecasts and 0 for the estimates.
	 */
	private double[][] estimateMatrix = null;
	private double[][] refinedSeries = null;
	/**
	 * One Forecast per series; its length sets how many entries toJSON writes, so it must be
	 * non-null before toJSON is called.
	 */
	private Forecast[] eachSeriesPI = null;
	/**
	 * Written, rounded to four decimals, into every series entry of the multivariate output.
	 */
	private double consolidatedAIC = 0;
	private int optimalLag = 0;
	private int maxLag = 0;
	private int trainSplit = 0;
	private int forecastPoints = 0;
	private long interval = 0L;
	private long lastTimeStamp = 0L;
	private RealMatrix[] fevd = null;
	/**
	 * Defaults to true, so toJSON writes the multivariate key set unless setMultivariate(false) is
	 * called.
	 */
	private boolean isMultivariate = true;

	/**
	 * Leaves optimalLags null, so toJSON falls back to optimalLag for every series.
	 */
	public MultivariateForecast(JSONArray forecastVsTime, double[][] estimateMatrix, double[][] refinedSeries, Forecast[] eachSeriesPI) {
		this.forecastVsTime = forecastVsTime;
		this.estimateMatrix = estimateMatrix;
		this.refinedSeries = refinedSeries;
		this.eachSeriesPI = eachSeriesPI;
	}

	/**
	 * Per-series lags given here replace optimalLag in toJSON, so the array needs at least as many
	 * entries as eachSeriesPI.
	 */
	public MultivariateForecast(JSONArray forecastVsTime, double[][] estimateMatrix, double[][] refinedSeries, Forecast[] eachSeriesPI, int[] optimalLags) {
		this.forecastVsTime = forecastVsTime;
		this.estimateMatrix = estimateMatrix;
		this.refinedSeries = refinedSeries;
		this.eachSeriesPI = eachSeriesPI;
		this.optimalLags = optimalLags;
	}

	public int getForecastPoints() {
		return forecastPoints;
	}

	/**
	 * toJSON subtracts this from the estimate matrix row count to find where forecasts start; for
	 * example, 120 rows and 12 points give a start of 108.
	 */
	public MultivariateForecast setForecastPoints(int forecastPoints) {
		this.forecastPoints = forecastPoints;
		return this;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	public MultivariateForecast setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public MultivariateForecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public boolean isMultivariate() {
		return isMultivariate;
	}

	public MultivariateForecast setMultivariate(boolean isMultivariate) {
		this.isMultivariate = isMultivariate;
		return this;
	}

	public int getTrainSplit() {
		return trainSplit;
	}

	public MultivariateForecast setTrainSplit(int trainSplit) {
		this.trainSplit = trainSplit;
		return this;
	}

	public double[][] getRefinedSeries() {
		return refinedSeries;
	}

	public MultivariateForecast setRefinedSeries(double[][] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}

	public int getMaxLag() {
		return maxLag;
	}

	public MultivariateForecast setMaxLag(int maxLag) {
		this.maxLag = maxLag;
		return this;
	}

	public int getOptimalLag() {
		return optimalLag;
	}

	public MultivariateForecast setOptimalLag(int optimalLag) {
		this.optimalLag = optimalLag;
		return this;
	}

	public JSONArray getForecastVsTime() {
		return forecastVsTime;
	}

	public MultivariateForecast setForecastVsTime(JSONArray forecastVsTime) {
		this.forecastVsTime = forecastVsTime;
		return this;
	}

	public double[][] getEstimateMatrix() {
		return estimateMatrix;
	}

	public MultivariateForecast setEstimateMatrix(double[][] estimateMatrix) {
		this.estimateMatrix = estimateMatrix;
		return this;
	}

	public Forecast[] getEachSeriesPI() {
		return eachSeriesPI;
	}

	public MultivariateForecast setEachSeriesPI(Forecast[] eachSeriesPI) {
		this.eachSeriesPI = eachSeriesPI;
		return this;
	}

	public double getConsolidatedAIC() {
		return consolidatedAIC;
	}

	public MultivariateForecast setConsolidatedAIC(double consolidatedAIC) {
		this.consolidatedAIC = consolidatedAIC;
		return this;
	}

	public int[] getOptimalLags() {
		return optimalLags;
	}

	public MultivariateForecast setOptimalLags(int[] optimalLags) {
		this.optimalLags = optimalLags;
		return this;
	}

	public RealMatrix[] getFevd() {
		return fevd;
	}

	public MultivariateForecast setFevd(RealMatrix[] fevd) {
		this.fevd = fevd;
		return this;
	}

	/**
	 * Builds one JSONObject per series, in eachSeriesPI order, and wraps each one in an object
	 * keyed by its 1-based position, for example {"2": {...}} for the second series. Non-finite
	 * RMSE, AICc and BIC become 9999.0, and non-finite accuracy or WMAPD values become 0.0,
	 * because org.json rejects NaN and infinite numbers.
	 */
	public JSONArray toJSON() throws JSONException {
		JSONArray forecastResult = new JSONArray();
		JSONObject json = null;
		for (int eachColumns = 0; eachColumns < eachSeriesPI.length; eachColumns++) {
			json = new JSONObject();
			// Multivariate entries carry trend and seasonality statistics, columns of the estimate
			// matrix and the lag settings; the else branch reports the best-fit univariate model
			// instead.
			if (isMultivariate) {
				double rmse = eachSeriesPI[eachColumns].getPerformanceIndicators().getRMSE();
				double aicc = eachSeriesPI[eachColumns].getPerformanceIndicators().getAICc();
				double bic = eachSeriesPI[eachColumns].getPerformanceIndicators().getBIC();
				double mapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getMAPDBasedAccuracy();
				double wmapd = eachSeriesPI[eachColumns].getPerformanceIndicators().getWMAPD();
				double wmapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getWMAPDBasedAccuracy();
				// A non-finite error metric becomes the large value 9999.0 and a non-finite
				// accuracy becomes zero; AICc and BIC are rounded to four decimals only when they
				// are finite.
				json.put("multivariate", isMultivariate).put("wmapd", Double.isFinite(wmapd)	? wmapd : 0.0)
						.put("wmapdBasedAccuracy", Double.isFinite(wmapdBasedAccuracy) ? wmapdBasedAccuracy : 0.0)
						.put("trendStrength", eachSeriesPI[eachColumns].getTrendStrength())
						.put("hasTrend", eachSeriesPI[eachColumns].hasTrend())
						.put("isSeasonal", eachSeriesPI[eachColumns].isSeasonal())
						.put("trendDirection", eachSeriesPI[eachColumns].getTrendDirection())
						.put("seasonalityStrength", eachSeriesPI[eachColumns].getSeasonalityStrength())
						.put("forecasts", MatrixUtils.getColumn(estimateMatrix, eachColumns, estimateMatrix.length - forecastPoints))
						.put("estimates", MatrixUtils.getColumn(estimateMatrix, eachColumns, 0))
						.put("maxLag", maxLag)
						.put("optimalLag", optimalLags == null ? optimalLag : optimalLags[eachColumns])
						.put("rmse", Double.isFinite(rmse) ? rmse : 9999.0)
						.put("leps", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPS())
						.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0.0)
						.put("aicc", Double.isFinite(aicc) ? MathUtils.fourDecimalFormat(aicc) : 9999.0)
						.put("bic", Double.isFinite(bic) ? MathUtils.fourDecimalFormat(bic) : 9999.0)
						.put("lepsBasedAccuracy", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPSBasedAccuracy())
						.put("quality", eachSeriesPI[eachColumns].getPerformanceIndicators().getForecastQuality())
						.put("confidenceMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getConfidenceMargins())
						.put("predictionMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getPredictionMargins())
						.put("ConsolidatedAIC", MathUtils.fourDecimalFormat(consolidatedAIC));
				// Regression statistics are added only when the series has regression fit details.
				// Most are written as strings of the four-decimal value, while correctedRMSE and
				// residualStdError stay numbers and ySEaboutEstimates is turned into a string
				// without rounding.
				if (eachSeriesPI[eachColumns].getRegressionFitDetails() != null) {
					json.put("correctedRMSE", MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getCorrectedRMSE()))
							.put("residualStdError", MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getResidualStdError()))
							.put("rSquared", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getRSquared())))
							.put("adjustedRSquare", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getAdjustedRSquared())))
							.put("correctedAdjustedRsquare", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getCorrectedAdjustedRSquared())))
							.put("fStatistics", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getFStatistic())))
							.put("pValue", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getPValue())))
							.put("regressionAccuracy", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getAccuracy())))
							.put("residualStdev", String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getResidualStdev())))
							.put("ySEaboutEstimates", String.valueOf(eachSeriesPI[eachColumns].getRegressionFitDetails().getYSEAboutEstimates()));
				}
			} else {
				// Uses the trend and seasonality flags given by the model, and the series' own
				// forecast and estimates rather than estimate matrix columns; here the key is
				// "forecast", not "forecasts".
				json.put("multivariate", isMultivariate)
						.put("hasTrend", eachSeriesPI[eachColumns].hasTrendGivenModel())
						.put("isSeasonal", eachSeriesPI[eachColumns].isSeasonalGivenModel())
						.put("frequency", eachSeriesPI[eachColumns].getFrequency())
						.put("bestFitForecastModel", eachSeriesPI[eachColumns].getForecastModel());
				double rmse = eachSeriesPI[eachColumns].getPerformanceIndicators().getRMSE();
				double mapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getMAPDBasedAccuracy();
				double aicc = eachSeriesPI[eachColumns].getPerformanceIndicators().getAICc();
				double bic = eachSeriesPI[eachColumns].getPerformanceIndicators().getBIC();
				json.put("rmse", Double.isFinite(rmse) ? rmse : 9999.0)
						.put("leps", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPS())
						.put("lepsBasedAccuracy", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPSBasedAccuracy())
						.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0.0)
						.put("aicc", Double.isFinite(aicc) ? MathUtils.fourDecimalFormat(aicc) : 9999.0)
						.put("bic", Double.isFinite(bic) ? MathUtils.fourDecimalFormat(bic) : 9999.0)
						.put("quality", eachSeriesPI[eachColumns].getPerformanceIndicators().getForecastQuality())
						.put("confidenceMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getConfidenceMargins())
						.put("predictionMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getPredictionMargins())
						.put("forecast", eachSeriesPI[eachColumns].getForecast())
						.put("estimates", eachSeriesPI[eachColumns].getEstimates());
				// Adds one model-specific key matching the chosen model family, reading that
				// family's fit details without a null check; any other model value adds nothing.
				switch (eachSeriesPI[eachColumns].getForecastModel()) {
				case STL_MODELS:
					json.put("stlModel", eachSeriesPI[eachColumns].getSTLForecastFitDetails().getSTLModel());
					break;
				case ETS_MODELS:
					json.put("etsModel", eachSeriesPI[eachColumns].getETSFitDetails().getETSModel());
					break;
				case ARIMA_MODELS:
					json.put("arimaModel", eachSeriesPI[eachColumns].getArimaFitDetails().getArimaModelString());
					break;
				case REGRESSION_MODELS:
					OLSRegressionParameters.RegressionModel regressionModel = eachSeriesPI[eachColumns].getRegressionFitDetails().getRegressionModel();
					json.put("regressionModel", eachSeriesPI[eachColumns].getRegressionFitDetails().getRegressionModel());
					// Only polynomial regression also reports its degree.
					if (regressionModel.equals(OLSRegressionParameters.RegressionModel.POLYNOMIAL)) {
						json.put("degree", eachSeriesPI[eachColumns].getRegressionFitDetails().getDegree());
					}
					break;
				default:
					break;
				}
			}
			// Adding 1 makes the keys 1-based, so column 0 becomes "1".
			forecastResult.put(new JSONObject().put(String.valueOf(eachColumns + 1), json));
		}
		return forecastResult;
	}
}
