/*
 * Gathers the outcome of one forecast: the chosen model kind, its estimates, its performance
 * indicators, and the fit details of whichever model family won. Callers fill it through chained
 * setters; toJSON then turns it into the response. Model-based trend and season flags are derived
 * from the chosen model and its fit details, while hasTrend and seasonal record what was found in
 * the series itself.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.util.MathUtils;

import org.json.JSONObject;

/**
 * The forecast of one series: the chosen model's fitted values and predictions, how well it fits,
 * the predictions keyed by their timestamps, and what was found of the series' trend and season.
 */
public class Forecast {

	private final PerformanceIndicators performanceIndicators;
	private int frequency;
	/**
	 * Null until setFrequencyConfigured is called; when set, toJSON reports it instead of
	 * frequency.
	 */
	private Integer frequencyConfigured;
	private ForecastModel forecastModel;
	private double[] estimates;
	private double[] refinedSeries;
	private JSONObject forecast = new JSONObject();
	private JSONObject adaptiveThresholds;
	/**
	 * Reported by toJSON only together with adaptiveThresholds.
	 */
	private Boolean considerAdaptiveThresholds;
	/**
	 * Together with interval, this is the base of the prediction timestamps in setForecast. Both
	 * are 0 until set, so set them before setForecast.
	 */
	private long lastTimestamp;
	private long interval;
	/**
	 * These record properties found in the series and are set by callers. They are separate from
	 * hasTrendGivenModel and isSeasonalGivenModel, which follow the chosen model.
	 */
	private boolean hasTrend;
	private boolean seasonal;
	private boolean zeroVariance;
	private double trendDirection;
	private double trendStrength;
	private double seasonalityStrength;
	private com.norvatia.ml.algo.regression.ols.QueryResult regressionFitDetails;
	private STLForecastFitDetails stlForecastFitDetails;
	private ETSFitDetails etsFitDetails;
	private ARIMAFitDetails arimaFitDetails;

	public Forecast(int frequency, ForecastModel forecastModel, PerformanceIndicators performanceIndicators, double[] estimates) {
		this.frequency = frequency;
		this.forecastModel = forecastModel;
		this.performanceIndicators = performanceIndicators;
		this.estimates = estimates;
	}

	/**
	 * Leaves forecastModel null, so the model-based flags read false and toJSON adds no
	 * model-specific entry. frequency stays 0 unless setFrequency is called.
	 */
	public Forecast(PerformanceIndicators performanceIndicators, com.norvatia.ml.algo.regression.ols.QueryResult regressionFitDetails) {
		this.performanceIndicators = performanceIndicators;
		this.regressionFitDetails = regressionFitDetails;
	}

	/** Whether the chosen model carries a trend. */
	public boolean hasTrendGivenModel() {
		if (forecastModel == null) {
			return false;
		}
		switch (forecastModel) {
		case STL_MODELS:
		case REGRESSION_MODELS:
			// STL and regression fits always count as trending.
			return true;
		case ETS_MODELS:
			return etsFitDetails != null && ETSParameters.TREND_MODELS.contains(etsFitDetails.getETSModel());
		case ARIMA_MODELS:
			// An ARIMA fit counts as trending only when it differences the series at least once; a
			// missing fit or a null order reads false.
			Integer differencing = arimaFitDetails == null ? null : arimaFitDetails.getSimpleARIMAControls().getOrderForDifferencing();
			return differencing != null && differencing > 0;
		default:
			return false;
		}
	}

	/** Whether the chosen model carries a season. */
	public boolean isSeasonalGivenModel() {
		if (forecastModel == null) {
			return false;
		}
		switch (forecastModel) {
		case STL_MODELS:
		case FREQUENCY_DOMAIN_MODEL:
			// STL and frequency-domain fits always count as seasonal.
			return true;
		case ETS_MODELS:
			return etsFitDetails != null && ETSParameters.SEASONAL_MODELS.contains(etsFitDetails.getETSModel());
		case ARIMA_MODELS:
			// An ARIMA fit counts as seasonal only when it carries at least one seasonal control.
			return arimaFitDetails != null && arimaFitDetails.getSeasonalARIMAControls() != null && arimaFitDetails.getSeasonalARIMAControls().length > 0;
		default:
			return false;
		}
	}

	/** Keys each prediction by its timestamp: the last one plus (i + 1) intervals. */
	public Forecast setForecast(ForecastParameters parameters, double[] predictions) {
		// Replaces any earlier map. For example, last timestamp 1000 and interval 60 key two
		// predictions as "1060" and "1120".
		forecast = new JSONObject();
		for (int each = 0; each < predictions.length; each++) {
			forecast.put(String.valueOf(lastTimestamp + (each + 1) * interval),
					parameters.reportAsInteger() ? Math.round(predictions[each]) : MathUtils.fourDecimalFormat(predictions[each]));
		}
		return this;
	}

	public Forecast setForecast(JSONObject forecast) {
		this.forecast = forecast;
		return this;
	}

	public JSONObject getForecast() {
		return forecast;
	}

	public JSONObject toJSON() {
		double rmse = performanceIndicators.getRMSE();
		double mapdBasedAccuracy = performanceIndicators.getMAPDBasedAccuracy();
		double aicc = performanceIndicators.getAICc();
		double bic = performanceIndicators.getBIC();
		// Non-finite rmse, aicc and bic are reported as 9999, and a non-finite MAPD accuracy as 0,
		// so those entries always carry a finite number. The frequency reported prefers the
		// configured one.
		JSONObject json = new JSONObject()
				.put("hasTrend", hasTrendGivenModel())
				.put("isSeasonal", isSeasonalGivenModel())
				.put("frequency", frequencyConfigured != null ? frequencyConfigured : frequency)
				.put("bestFitForecastModel", forecastModel)
				.put("rmse", Double.isFinite(rmse) ? rmse : 9999.0)
				.put("leps", performanceIndicators.getLEPS())
				.put("lepsBasedAccuracy", performanceIndicators.getLEPSBasedAccuracy())
				.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0.0)
				.put("aicc", Double.isFinite(aicc) ? MathUtils.fourDecimalFormat(aicc) : 9999.0)
				.put("bic", Double.isFinite(bic) ? MathUtils.fourDecimalFormat(bic) : 9999.0)
				.put("quality", performanceIndicators.getForecastQuality())
				.put("confidenceMargins", performanceIndicators.getConfidenceMargins())
				.put("predictionMargins", performanceIndicators.getPredictionMargins())
				.put("forecast", forecast)
				.put("estimates", estimates);
		if (forecastModel != null) {
			// Each case reads the chosen model's fit details without a null check, so they must be
			// set whenever forecastModel names that family.
			switch (forecastModel) {
			case STL_MODELS:
				json.put("stlModel", stlForecastFitDetails.getSTLModel());
				break;
			case ETS_MODELS:
				json.put("etsModel", etsFitDetails.getETSModel());
				break;
			case ARIMA_MODELS:
				json.put("arimaModel", arimaFitDetails.getArimaModelString());
				break;
			case REGRESSION_MODELS:
				json.put("regressionModel", regressionFitDetails.getRegressionModel());
				// The degree is added only for polynomial regressions.
				if (regressionFitDetails.getRegressionModel() == OLSRegressionParameters.RegressionModel.POLYNOMIAL) {
					json.put("degree", regressionFitDetails.getDegree());
				}
				break;
			default:
				break;
			}
		}
		// Adaptive thresholds and their flag appear only when thresholds were set.
		if (adaptiveThresholds != null) {
			json.put("adaptiveThresholds", adaptiveThresholds).put("considerAdaptiveThresholds", considerAdaptiveThresholds);
		}
		return json;
	}

	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	public double[] getEstimates() {
		return estimates;
	}

	public Forecast setEstimates(double[] estimates) {
		this.estimates = estimates;
		return this;
	}

	public ForecastModel getForecastModel() {
		return forecastModel;
	}

	public int getFrequency() {
		return frequency;
	}

	public Forecast setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	/**
	 * Changes only what toJSON reports; getFrequency still returns the stored frequency.
	 */
	public Forecast setFrequencyConfigured(int frequencyConfigured) {
		this.frequencyConfigured = frequencyConfigured;
		return this;
	}

	/** The series the forecast was fitted to, after refining. */
	public double[] getRefinedSeries() {
		return refinedSeries;
	}

	/**
	 * The data is stored as the refined series that getRefinedSeries and ForecastCache read.
	 */
	public Forecast setHistoricalData(double[] historicalData) {
		this.refinedSeries = historicalData;
		return this;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public Forecast setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public Forecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public boolean hasTrend() {
		return hasTrend;
	}

	public Forecast setHasTrend(boolean hasTrend) {
		this.hasTrend = hasTrend;
		return this;
	}

	public boolean isSeasonal() {
		return seasonal;
	}

	public Forecast setIsSeasonal(boolean seasonal) {
		this.seasonal = seasonal;
		return this;
	}

	public Forecast setZeroVariance(boolean zeroVariance) {
		this.zeroVariance = zeroVariance;
		return this;
	}

	public double getTrendDirection() {
		return trendDirection;
	}

	public Forecast setTrendDirection(double trendDirection) {
		this.trendDirection = trendDirection;
		return this;
	}

	public double getTrendStrength() {
		return trendStrength;
	}

	public Forecast setTrendStrength(double trendStrength) {
		this.trendStrength = trendStrength;
		return this;
	}

	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}

	public Forecast setSeasonalityStrength(double seasonalityStrength) {
		this.seasonalityStrength = seasonalityStrength;
		return this;
	}

	public Forecast setAdaptiveThresholds(JSONObject adaptiveThresholds) {
		this.adaptiveThresholds = adaptiveThresholds;
		return this;
	}

	public Forecast setConsiderAdaptiveThresholds(boolean considerAdaptiveThresholds) {
		this.considerAdaptiveThresholds = considerAdaptiveThresholds;
		return this;
	}

	public com.norvatia.ml.algo.regression.ols.QueryResult getRegressionFitDetails() {
		return regressionFitDetails;
	}

	public Forecast setRegressionFitDetails(com.norvatia.ml.algo.regression.ols.QueryResult regressionFitDetails) {
		this.regressionFitDetails = regressionFitDetails;
		return this;
	}

	public STLForecastFitDetails getSTLForecastFitDetails() {
		return stlForecastFitDetails;
	}

	public Forecast setSTLForecastFitDetails(STLForecastFitDetails stlForecastFitDetails) {
		this.stlForecastFitDetails = stlForecastFitDetails;
		return this;
	}

	public ETSFitDetails getETSFitDetails() {
		return etsFitDetails;
	}

	public Forecast setETSFitDetails(ETSFitDetails etsFitDetails) {
		this.etsFitDetails = etsFitDetails;
		return this;
	}

	public ARIMAFitDetails getArimaFitDetails() {
		return arimaFitDetails;
	}

	public Forecast setArimaFitDetails(ARIMAFitDetails arimaFitDetails) {
		this.arimaFitDetails = arimaFitDetails;
		return this;
	}
}
