/*
 * Turns comma-separated rows, each a timestamp followed by one value per column, into per-column
 * forecasts, held-out anomaly explanations and forecast thresholds. The string-list forecast
 * checks and broadcasts per-column settings, splits the rows into timestamps and columns and picks
 * one sampling interval. It then either hands every column to the multivariate handler or
 * forecasts each column through the three-argument forecast, which checks the model against its
 * settings and may take a level-shift path first. singleSeriesForecast refines the series, detects
 * trend and frequency and calls model, which runs STL, ETS, ARIMA, regression, frequency-domain or
 * competing models and keeps the lowest comparison RMSE. One ForecastParameters object is mutated
 * along the way (forecast count, interval, current column), so per-column calls share its state
 * and the column must be set before each one.
 */
package com.norvatia.ml.timeseries.forecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMA;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters.OptimizationStrategy;
import com.norvatia.ml.timeseries.changepointsdetection.ChangePointsDetection;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.ets.ExponentialSmoothing;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecast;
import com.norvatia.ml.timeseries.multivariateforecast.MultivariateForecastHandler;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyValidation;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.RefineTimeSeries;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class has highly convenient methods and wrappers to forecast a time-series. 
 */
public class ForecastHandler {

	/**
	 * Wraps the rows in a new ArrayList so the string-list overload can reassign the list and cut
	 * it into training and held-out parts without changing the caller's collection.
	 */
	public QueryResult forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException {
		return forecast(new ArrayList<>(data.getList()), parameters);
	}

	/**
	 * This method forecasts for given time series(es), preferably after probably trivial preprocessing.
	 * 
	 * @param data - raw time-series data, without any scaling or filtering. Timestamp followed by numeric values are accepted.
	 * @param parameters - group of preferences to control the forecast.
	 * @return QueryResult - JSONArray of numeric forecasts for every dimension. <br> If forecast failed for some dimension, then that forecast would be a text statement.
	 * 
	 */
	public QueryResult forecast(ArrayList<String> data, ForecastParameters parameters) throws MLException {

		// Phase 1 - INITIAL SETUP

		int querySize = -1;
		// Holds the tail rows kept back for the anomaly profile; it stays null when no anomaly
		// profile is asked for, and getAnomalyProfile is only called in that case.
		ArrayList<String> queryData = null;
		// For an anomaly profile the last rows are held out as query points and the model is
		// trained on the rest; at most a third of the rows may be held out.
		if (parameters.isAnomalyProfile()) {
			if (parameters.isAnomalyProfileOnTrain()) {
				// throw exception - anomalyProfileOntrain and anomalyProfile cannot be
				// processed together
				throw new MLException(StatusCode.BAD_REQUEST, "Anomaly profile cannot be processed !", null);
			}
			// A forecast count of -1 means unset, so the held-out part defaults to a third of the
			// rows; for 30 rows, 10 are held out and 20 train the model, and the count is also
			// written back as the forecast length.
			if (parameters.getForecast() == -1) {
				parameters.setForecast(data.size() / 3);
				querySize = data.size() / 3;
			} else {
				// An explicit count above a third of the rows is refused; with 30 rows, asking for
				// 12 fails because only 10 can be profiled.
				querySize = parameters.getForecast();
				if (querySize > (data.size() / 3)) {
					throw new MLException(StatusCode.BAD_REQUEST, "Data insufficient - Only " + (data.size() / 3)
							+ " points can be anomaly profiled for the given data ! ", null);
				}
			}

			// Preparing dataSet for anomaly Explanation

			queryData = new ArrayList<>(data.subList((data.size() - querySize), data.size()));

			// Preparing data for anomaly Explanation End

			data = new ArrayList<>(data.subList(0, (data.size() - querySize)));

		}
		// Counted after the held-out rows are removed, so the minimum of 7 below applies to the
		// training rows only.
		int instants = data.size();

		if (instants < 7) {
			throw new MLException(StatusCode.BAD_REQUEST, " Atleast 7 past instants are required to forecast ! ",
					null);
		}

		// Marks the parameters so the per-column forecast reads each array at the current column
		// instead of requiring single-element arrays.
		parameters.setPreChecked(true);
		// The limit of -1 keeps trailing empty fields, so "t,1," counts two columns; the count
		// comes from the first row only, and any later row with a different field count gets null
		// in every column during separation.
		int columnsToForecast = data.get(0).split(",", -1).length - 1; // Sensurements excluding timestamps

		if (columnsToForecast < 1) {
			throw new MLException(StatusCode.BAD_REQUEST,
					" Invalid format ! Timestamp followed by series is accepted !", null);
		}

		// Bounds are compared only when both are given; a single bound is accepted as it is and
		// applied later in postProcess.
		if (parameters.getUpperBound() != null && parameters.getLowerBound() != null
				&& parameters.getUpperBound() < parameters.getLowerBound()) {
			throw new MLException(StatusCode.BAD_REQUEST, "upperBound can't be less than lowerBound !", null);
		}

		// populateConfigurations runs before the arrays are read, so the local copies below
		// reflect whatever it sets for this column count.
		parameters.populateConfigurations(columnsToForecast);
		boolean[] validateFrequencies = parameters.getValidateFrequencies();
		int[] frequencies = parameters.getFrequencies();
		ForecastModel[] forecastModels = parameters.getForecastModels();
		STLModel[] stlModels = parameters.getSTLModels();
		ETSParameters[] etsParameters = parameters.getETSParameters();
		ARIMAParameters[] arimaParameters = parameters.getARIMAParameters();
		OLSRegressionParameters[] regressionParameters = parameters.getRegressionParameters();

		// Interdependent forecasting skips every per-column parameter check and goes straight to
		// the multivariate handler after separation.
		if (!parameters.isInterdependent()) {
			// Phase 2 - PARAMETER CHECKS

			if (parameters.isPopulateConfigurations()) {
				// will populate single value to all the column params if user has provided it
				if (validateFrequencies != null) {
					// With populate-configurations on, the first entry is copied to every column,
					// e.g. frequencies {24} with three columns becomes {24, 24, 24}; entries after
					// the first are ignored. Only these three arrays are broadcast, so STL, ETS,
					// ARIMA and regression arrays must still match the column count.
					boolean validateFrequency = validateFrequencies[0];
					validateFrequencies = new boolean[columnsToForecast];
					Arrays.fill(validateFrequencies, validateFrequency);
					parameters.setValidateFrequencies(validateFrequencies);
				}
				if (frequencies != null) {
					int frequency = frequencies[0];
					frequencies = new int[columnsToForecast];
					Arrays.fill(frequencies, frequency);
					parameters.setInternalFrequencies(frequencies);
				}
				if (forecastModels != null) {
					ForecastModel forecastModel = forecastModels[0];
					forecastModels = new ForecastModel[columnsToForecast];
					Arrays.fill(forecastModels, forecastModel);
					parameters.setForecastModels(forecastModels);
				}
			}
			// Without broadcasting, an anomaly-profile request whose arrays do not match the
			// column count is refused here with a message pointing to populate-configurations.
			if (!parameters.isPopulateConfigurations() && parameters.isAnomalyProfile()
					&& ((validateFrequencies != null && validateFrequencies.length != columnsToForecast)
							|| (frequencies != null && frequencies.length != columnsToForecast)
							|| (forecastModels != null && forecastModels.length != columnsToForecast))) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"populate configurations should be true, since there is a mismatch in dimentions between parameters and columns to forecast ! (or) specify parameters with respect to columns to forecast",
						null);
			}

			// Missing validation permissions default to true for every column, which lets the
			// per-column forecast search for a frequency when none fits.
			if (validateFrequencies == null) {
				// user has not supplied validation permission - assume yes
				validateFrequencies = new boolean[columnsToForecast];
				Arrays.fill(validateFrequencies, true);
				parameters.setValidateFrequencies(validateFrequencies);
			} else { // user has supplied validation permission - do check for other parameters
				// Given permissions must be one per column and need frequencies to validate,
				// otherwise the request is refused.
				if (validateFrequencies.length != columnsToForecast) {
					throw new MLException(StatusCode.BAD_REQUEST,
							" Dimension mismatch - Frequency validation permissions and columns to be forecasted ! ",
							null);
				} else if (frequencies == null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							" Specify frequencies to grant validation permissions ! ", null);
				}
			}

			// -1 is the marker for no known frequency; singleSeriesForecast treats it as
			// non-seasonal unless validation discovers a frequency.
			if (frequencies == null) {
				// user has not supplied frequencies to lazy checks for other parameters
				// assume all series are non-seasonal
				frequencies = new int[columnsToForecast];
				Arrays.fill(frequencies, -1);
				parameters.setInternalFrequencies(frequencies);
			} else if (frequencies.length != columnsToForecast) {
				// a mismatch between frequencies and columns
				throw new MLException(StatusCode.BAD_REQUEST,
						" Dimension mismatch - Frequencies and columns to be forecasted ! ", null);
			}

			// Missing forecast models default to the combination flow, which model handles in its
			// default branch.
			if (forecastModels == null) {
				// user has not supplied forecast models to lazy checks for other parameters
				forecastModels = new ForecastModel[columnsToForecast];
				Arrays.fill(forecastModels, ForecastParameters.DEFAULT_MODEL_COMBO);
				parameters.setForecastModels(forecastModels);
			} else if (forecastModels.length != columnsToForecast) {
				// a mismatch between forecast models and columns
				throw new MLException(StatusCode.BAD_REQUEST,
						" Dimension mismatch - Forecast models and columns to be forecasted ! ", null);
			}

			// The STL, ETS, ARIMA and regression defaults below are kept only in locals and not
			// written back; the per-column forecast reads the arrays on parameters and falls back
			// to its own defaults when they or their entries are null.
			if (stlModels == null) {
				// user has not supplied stl models to lazy checks for other parameters
				stlModels = new STLModel[columnsToForecast];
				Arrays.fill(stlModels, STLModel.COMPETE);
			} else if (stlModels.length != columnsToForecast) {
				// a mismatch between stl models and columns
				throw new MLException(StatusCode.BAD_REQUEST,
						" Dimension mismatch - STL models and columns to be forecasted ! ", null);
			}

			if (etsParameters == null) {
				// user has not supplied ets parameters to lazy checks for other parameters
				etsParameters = new ETSParameters[columnsToForecast];
				Arrays.fill(etsParameters, new ETSParameters());
			} else if (etsParameters.length != columnsToForecast) {
				// a mismatch between ets parameters and columns
				throw new MLException(StatusCode.BAD_REQUEST,
						" Dimension mismatch - ETS parameters and columns to be forecasted ! ", null);
			}

			if (arimaParameters == null) {
				// user has not supplied arima parameters to lazy checks for other parameters
				arimaParameters = new ARIMAParameters[columnsToForecast];
				Arrays.fill(arimaParameters, new ARIMAParameters());
			} else if (arimaParameters.length != columnsToForecast) {
				// a mismatch between arima parameters and columns
				throw new MLException(StatusCode.BAD_REQUEST,
						" Dimension mismatch - ARIMA parameters and columns to be forecasted ! ", null);
			}

			if (regressionParameters == null) {
				// user has not supplied regression parameters to lazy checks for other
				// parameters
				regressionParameters = new OLSRegressionParameters[columnsToForecast];
				Arrays.fill(regressionParameters, new OLSRegressionParameters());
			} else if (regressionParameters.length != columnsToForecast) {
				// a mismatch between regression parameters and columns
				throw new MLException(StatusCode.BAD_REQUEST,
						" Dimension mismatch - Regression parameters and columns to be forecasted ! ", null);
			}
		}
		// Phase 3 - SEPERATION

		long currentInterval = 0L;
		// Separation: each row is split again, its timestamp parsed as a long (a non-numeric
		// timestamp raises NumberFormatException), and its values appended to one list per column.
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();
		// Counts how often each gap between consecutive timestamps occurs; e.g. timestamps 0, 60,
		// 120, 240 give {60: 2, 120: 1}.
		HashMap<Long, Integer> intervalFrequencies = new HashMap<>();

		// Each element of 'separateColumns' array list wraps up single sensurement

		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<>());
		}
		// Every row adds exactly one entry, value or null, to every column list, so all column
		// lists stay aligned with the timestamps list.
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = data.get(eachInstant).split(",", -1);
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant - 1);
				if (intervalFrequencies.containsKey(currentInterval)) {
					intervalFrequencies.put(currentInterval, intervalFrequencies.get(currentInterval) + 1);
				} else {
					intervalFrequencies.put(currentInterval, 1);
				}
			}
			for (int eachColumn = 1; eachColumn <= (columnsToForecast); eachColumn++) {
				// when no data present for eachColumn after splitting, the second check would
				// raise ArrayIndexOutofBoundsException
				if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					// We are filling as empty, to handle interdependency
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}

		// Zero gaps from repeated timestamps are dropped so they cannot be chosen as the interval;
		// the chosen interval is stored on parameters and later used by singleSeriesForecast for
		// every column.
		intervalFrequencies.remove(0L);

		// Selecting - least interval among those few most frequent intervals
		parameters.setInterval(RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies));

		// Phase 3 - FORECASTING FOR EACH COLUMN - in serial order

		JSONArray forecastResults = new JSONArray();
		// Filled in column order only when a profile is asked for, so entry i belongs to column i;
		// a failed column stores null, which both profile methods skip.
		ArrayList<Forecast> forecastCache = null;
		ArrayList<BasicStatistics> statistics = new ArrayList<>();
		// The multivariate path defaults the forecast count to half the rows and returns at once,
		// so no per-column checks or profiles apply.
		if (parameters.isInterdependent()) {
			MultivariateForecast prediction = new MultivariateForecastHandler().forecast(timestamps, separateColumns,
					parameters.setForecast(parameters.getForecast() == -1 ? (instants / 2) : parameters.getForecast()));
			return new QueryResult().setForecasts(prediction.toJSON());
		} else {
			Forecast predictions = null;
			// Columns are forecast one after another on the shared parameters; the first call
			// replaces an unset forecast count with half its length, and later columns then reuse
			// that count.
			for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
				try {
					// Fresh copies are passed so nothing the per-column forecast does to its lists
					// reaches the shared timestamps or the column data kept for statistics.
					predictions = forecast(new ArrayList<>(timestamps),
							new ArrayList<>(separateColumns.get(eachColumn)), parameters.setColumn(eachColumn));
					// Each result is keyed by the 1-based column number, e.g. {"1": {...}}; a
					// failed column gets its error message under the same key instead of a
					// forecast.
					forecastResults
							.put(new JSONObject().put(String.valueOf(eachColumn + 1), predictions.toJSON()));
				} catch (MLException exception) {
					predictions = null; // no forecast for this column, not the previous column's
					forecastResults.put(new JSONObject().put(String.valueOf(eachColumn + 1),
							exception.getLocalizedMessage()));
				}
				// Statistics are built from the non-null values of the column so missing entries
				// do not enter the standard deviation used for zero-prediction deviations.
				if (parameters.isAnomalyProfile() || parameters.isAnomalyProfileOnTrain()) {
					if (forecastCache == null) {
						forecastCache = new ArrayList<>();
					}
					forecastCache.add(predictions);
					statistics.add(new BasicStatistics(
							separateColumns.get(eachColumn).stream().filter(Objects::nonNull).mapToDouble(Double::doubleValue).toArray()));
				}
			} // End of Each column Forecast

			// Profiles are appended after the per-column results as separate entries, the held-out
			// profile first.
			if (parameters.isAnomalyProfile()) {
				forecastResults.put(new JSONObject().put("anomalyProfile",
						getAnomalyProfile(forecastCache, statistics, queryData, parameters)));
			}
			if (parameters.isAnomalyProfileOnTrain()) {
				forecastResults.put(new JSONObject().put("anomalyProfileOnTrain",
						getAnomalyProfileOnTrain(forecastCache, statistics, timestamps, parameters)));
			}
		}
		return new QueryResult().setForecasts(forecastResults);
	} // End of Function

	/**
	 * This method serves as a wrapper to forecast a given time-series. It does
	 * convert the inputs and outputs to formats once accepted by internal modules.
	 * It accepts pre-filtered timestamps followed by numeric values in lists.
	 * 
	 * @param timestamps - time or any running-discrete-field related stamps
	 *                   equisampling/equispaced/uniformly-spaced/equidistant is not
	 *                   expected
	 * @param timeSeries - numeric values, list termed as time-series or signal
	 * @param parameters - group of preferences to control the forecast.
	 *                   {@see ForecastParameters}
	 * @return Forecast - a simple structure carrying the estimated, historical and
	 *         forecasted numeric series
	 * 
	 */
	public Forecast forecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, ForecastParameters parameters)
			throws MLException {

		// At least 7 instants are required
		TimeSeriesUtils.preCheckTimeSeries(timestamps, timeSeries, 3 + 4);

		// prechecked separates calls from the string-list forecast, which reads the current
		// column's entries, from direct calls, whose arrays must hold one entry each.
		boolean[] validateFrequency = null;
		int[] frequency = null;
		boolean prechecked = parameters.isPreChecked();
		int column = parameters.getColumn();

		if (prechecked) {
			validateFrequency = new boolean[] { parameters.getValidateFrequencies()[column] };
			frequency = new int[] { parameters.getFrequencies()[column] };
		} else {
			validateFrequency = parameters.getValidateFrequencies();
			frequency = parameters.getFrequencies();
		}

		int instants = timestamps.size();

		// Unless unlimited forecasts are allowed, at most half the instants may be forecast; 20
		// instants allow 10 points, and an unset count of -1 becomes exactly that half.
		if (!parameters.isUnlimitedForecastAllowed() && parameters.getForecast() > (instants / 2)) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4009,  Only " + (instants / 2) + " points can be forecasted for given dataset !", null);
		} else if (parameters.getForecast() == -1) {
			parameters.setForecast(instants / 2);
		}

		// Both configured validateFrequency and frequency should be singular

		if (frequency != null && frequency.length > 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "4030, Only one major frequency is accepted !", null);
		} else if (validateFrequency != null) {
			// Frequency and its validation permission must each be single, and a permission
			// without a frequency is refused.
			if (validateFrequency.length > 1) {
				// singular validateFrequency should be given
				throw new MLException(StatusCode.BAD_REQUEST, "4031, Only one permission is accepted !", null);
			} else if (frequency == null || frequency.length != 1) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"4032, Validate permission cannot be given when frequency is not specified !", null);
			}
		}

		ForecastModel forecastModel = null;
		STLModel[] stlModel = null;
		OLSRegressionParameters[] regressionParameters = null;
		ETSParameters[] etsParameters = null;
		ARIMAParameters[] arimaParameters = null;

		// On the prechecked path only the model is read; the model-level settings stay null, so
		// the consistency checks below never fire for per-column calls from the string-list
		// forecast.
		if (prechecked) {
			forecastModel = parameters.getForecastModels()[column];
		} else {
			// On a direct call the forecast model must be single, and the other settings are read
			// whole so the switch can check them against it.
			ForecastModel[] forecastModels = parameters.getForecastModels();
			if (forecastModels != null) {
				if (forecastModels.length > 1) {
					throw new MLException(StatusCode.BAD_REQUEST, "4033, Only one forecast model can be specified !",
							null);
				}
				forecastModel = forecastModels[0];
			}
			stlModel = parameters.getSTLModels();
			regressionParameters = parameters.getRegressionParameters();
			etsParameters = parameters.getETSParameters();
			arimaParameters = parameters.getARIMAParameters();
		}

		// Each named model refuses settings that belong to another model family, e.g. ETS_MODELS
		// with one non-null ARIMA entry fails with 4041.
		if (forecastModel != null) {
			switch (forecastModel) {
			case STL_MODELS:
				if (stlModel != null && stlModel.length > 1) {
					throw new MLException(StatusCode.BAD_REQUEST, "4034, Only one STL model can be specified !", null);
				} else if (regressionParameters != null && regressionParameters.length == 1
						&& regressionParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4035, Regression parameters specified for STL model !", null);
				} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST, "4036, ETS parameters specified for STL model !",
							null);
				} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4037, ARIMA parameters specified for STL model !", null);
				}
				break;
			case ETS_MODELS:
				if (etsParameters != null && etsParameters.length > 1) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4038, Only one set of ETS parameters can be specified !", null);
				} else if (stlModel != null) {
					throw new MLException(StatusCode.BAD_REQUEST, "4039, STL model specified for ETS model !", null);
				} else if (regressionParameters != null && regressionParameters.length == 1
						&& regressionParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4040, Regression parameters specified for ETS model !", null);
				} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4041, ARIMA parameters specified for ETS model !", null);
				}
				break;
			case ARIMA_MODELS:
				if (arimaParameters != null && arimaParameters.length > 1) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4042, Only one set of ARIMA parameters can be specified !", null);
				} else if (stlModel != null) {
					throw new MLException(StatusCode.BAD_REQUEST, "4043, STL model specified for ARIMA model !", null);
				} else if (regressionParameters != null && regressionParameters.length == 1
						&& regressionParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4044, Regression parameters specified for ARIMA model !", null);
				} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4045, ETS parameters specified for ARIMA model !", null);
				}
				break;
			case FREQUENCY_DOMAIN_MODEL:
				if (stlModel != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4046, STL model specified for Frequency domain model !", null);
				} else if (regressionParameters != null && regressionParameters.length == 1
						&& regressionParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4047, Regression parameters specified for Frequency domain model !", null);
				} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4048, ETS parameters specified Frequency domain model !", null);
				} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4049, ARIMA parameters specified for Frequency domain model !", null);
				}
				break;
			case REGRESSION_MODELS:
				if (regressionParameters != null && regressionParameters.length > 1) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4050, Only one set of regression parameters can be specified !", null);
				} else if (frequency != null && frequency[0] != -1) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4051, Cannot specify frequency for Regression model !", null);
				} else if (stlModel != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4052, STL model specified for Regression model !", null);
				} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4053, ETS parameters specified for Regression model !", null);
				} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4054, ARIMA parameters specified for Regression model !", null);
				}
				break;
			// Combination flows accept no model-level settings at all; any non-null array, even
			// one holding only null, is refused.
			default:
				if (stlModel != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4024, Model level configurations not accepted for predesigned Combination Flows !", null);
				} else if (etsParameters != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4024, Model level configurations not accepted for predesigned Combination Flows !", null);
				} else if (arimaParameters != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4024, Model level configurations not accepted for predesigned Combination Flows !", null);
				} else if (regressionParameters != null) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"4024, Model level configurations not accepted for predesigned Combination Flows !", null);
				}
				break;
			}
		} else {
			// Without a forecast model, model-specific settings are refused so the caller names
			// the model they belong to.
			if (stlModel != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4055, Confirm forecast model as STL_MODELS !", null);
			} else if (etsParameters != null && etsParameters.length == 1 && etsParameters[0] != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4056, Confirm forecast model as ETS_MODELS !", null);
			} else if (regressionParameters != null && regressionParameters.length == 1
					&& regressionParameters[0] != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4057, Confirm forecast model as REGRESSION_MODELS !",
						null);
			} else if (arimaParameters != null && arimaParameters.length == 1 && arimaParameters[0] != null) {
				throw new MLException(StatusCode.BAD_REQUEST, "4058, Confirm forecast model as ARIMA_MODELS !", null);
			}
		}

		// INITIALIZATION

		Forecast predictions = null;
		// The general path below works on these copies, while the level-shift branch passes the
		// original lists.
		ArrayList<Long> time = (ArrayList<Long>) timestamps.clone();
		ArrayList<Double> series = (ArrayList<Double>) timeSeries.clone();

		// Level-shift handling runs only when asked; any MLException inside it either ends the
		// call or, if alternate models are allowed, falls through to the general path.
		if (parameters.isDetectLevelShift()) {
			try {
				boolean isDataSeasonal = false;
				int originalSeriesLength = timestamps.size();
				FrequencyDomainOperations fDomain = null;
				// With no model chosen the level-shift model is used and the series is treated as
				// non-seasonal, so the change-point path below always runs.
				if (forecastModel == null) {
					forecastModel = ForecastModel.LEVEL_SHIFT_FORECAST_MODEL;
					isDataSeasonal = false;
				} else if (forecastModel != ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) {
					// NEED TO FIND FREQUENCY FOR OTHER MODELS BECAUSE IF VALIDATEFREQENCY PERMISSION IS TRUE BUT
					// FREQUENCIES ARENOT GIVEN THEN IT FORECASTS WITHOUT IDENTIFYING THE FREQUENCY
					RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps,
							(ArrayList<Double>) timeSeries.clone(),
							RefineTimeSeries.mostRecurrentLeastInterval(timestamps), parameters.isSmoothenAnomalies());
					int[] stlFrequency = { -1 };
					boolean isSeasonal = false;
					if (frequency != null && frequency.length != 0 && frequency[0] != -1) {
						stlFrequency = frequency;
						isSeasonal = true;
					} else {
						TrendHandler trendHandler = new TrendHandler(refinedTimeSeries.getSeries());
						boolean hasTrend = trendHandler.isTrendDetected();
						fDomain = hasTrend
								? new FrequencyDomainOperations(
										trendHandler.detrend(refinedTimeSeries.getSeries()), false)
								: new FrequencyDomainOperations(refinedTimeSeries.getSeries(),
										false);
						isSeasonal = fDomain.isSeasonal();
						stlFrequency[0] = fDomain.getTopValidFrequency(7);
						// A found frequency replaces the configured one and validation is switched
						// off, so the general path does not search again.
						frequency = stlFrequency;
						if (validateFrequency != null && validateFrequency.length == 1) {
							validateFrequency[0] = false;
						} else {
							validateFrequency = new boolean[] { false };
						}
					}

					// A seasonal series goes through STL, and its seasonality strength, rounded to
					// three decimals, decides the path; strength at or above the level-shift
					// threshold skips the change-point branch.
					if(isSeasonal) {
						StlDecomposition stl = new StlDecomposition(stlFrequency[0]);
						StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries());
						double seasonalityStrength = MathUtils
								.threeDecimalFormat(STLDecomposition.ComputeSeasonalityStrength(stlComponents));
						if (seasonalityStrength < ForecastParameters.LEVEL_SHIFT_SEASONALITY_THRESHOLD) {
							isDataSeasonal = false;
						} else {
							isDataSeasonal = true;
						}
					}
					else {
						isDataSeasonal = false;
					}
				 }
				// The level-shift model takes no frequency; a missing one becomes -1 with
				// validation off, and a positive one is refused.
				if (forecastModel == ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) {
					if (frequency == null || frequency.length == 0)
						{
							frequency = new int[] { -1 };
							validateFrequency = new boolean[] { false };
						}// Model is LevelShift hence frequency should not be considered, if it is passed explicitly then model should not be used
					else if (frequency[0] > 0) {
						throw new MLException(StatusCode.BAD_REQUEST,
								"Level Shift Forecast Model does not accept frequency", null);
					}
				}
				
				// Only non-seasonal data takes the change-point path; seasonal data falls through
				// to the general forecast below.
				if (!isDataSeasonal) {
					ChangePointsDetection changePointsDetection = new ChangePointsDetection();
					changePointsDetection.levelShiftSmoothenedSeries(timestamps, timeSeries);
					// The interval is recomputed from the timestamps here rather than taken from
					// parameters, and frequency is -1 with validation on. Each model setting comes
					// from the local single-element array, then the column's entry on parameters,
					// then a new default.
					predictions = singleSeriesForecast(timestamps, timeSeries,
							RefineTimeSeries.mostRecurrentLeastInterval(timestamps), true,
							parameters.isSmoothenAnomalies(), parameters.getForecast(), -1,
							parameters.isDetectLevelShift(), forecastModel,
							stlModel != null && stlModel.length != 0 ? stlModel[0]
									: ((parameters.getSTLModels() != null
											&& parameters.getSTLModels()[column] != null)
													? parameters.getSTLModels()[column]
													: STLModel.COMPETE),
							(regressionParameters != null && regressionParameters.length != 0
									&& regressionParameters[0] != null) ? regressionParameters[0]
											: ((parameters.getRegressionParameters() != null
													&& parameters.getRegressionParameters()[column] != null)
															? parameters.getRegressionParameters()[column]
															: new OLSRegressionParameters()),
							(etsParameters != null && etsParameters.length != 0 && etsParameters[0] != null)
									? etsParameters[0]
									: ((parameters.getETSParameters() != null
											&& parameters.getETSParameters()[column] != null)
													? parameters.getETSParameters()[column]
													: new ETSParameters()),
							(arimaParameters != null && arimaParameters.length != 0 && arimaParameters[0] != null)
									? arimaParameters[0]
									: ((parameters.getARIMAParameters() != null
											&& parameters.getARIMAParameters()[column] != null)
													? parameters.getARIMAParameters()[column]
													: new ARIMAParameters()));

					// The forecast is the tail of the estimates: with 25 estimates and a forecast
					// of 5, entries 20 to 24.
					double[] estimates = predictions.getEstimates();
					double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(),
							estimates.length);

					double[] postprocessedForecast = postProcess(forecasts,
							new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(), forecastModel,
							parameters);
					predictions.setForecast(parameters, postprocessedForecast);
					double[] levelSmoothenedRefinedSeries = predictions.getRefinedSeries();
					double[] levelSmoothenedEstimates = predictions.getEstimates();
					// The smoothed output is right-aligned into arrays sized to the original
					// series; with 30 original points, 25 refined and 30 estimates plus 5 forecast
					// points, estimates land at offset 5 of 35 and refined values at offset 5 of
					// 30, leaving leading zeros.
					double[] refinedSeries = new double[originalSeriesLength];
					double[] finalEstimates = new double[originalSeriesLength + predictions.getForecast().length()];
					System.arraycopy(levelSmoothenedEstimates, 0, finalEstimates,
							finalEstimates.length - levelSmoothenedEstimates.length,
							levelSmoothenedEstimates.length);
					System.arraycopy(levelSmoothenedRefinedSeries, 0, refinedSeries,
							refinedSeries.length - levelSmoothenedRefinedSeries.length,
							levelSmoothenedRefinedSeries.length);
					predictions.setHistoricalData(refinedSeries);
					predictions.setEstimates(finalEstimates);
					return predictions;
				}
			} catch (MLException e) {
				if (!parameters.isAllowAlternateModel())
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, e.getLocalizedMessage(), e);
			}
		}

		// The combination flow is the fallback when neither the caller nor the level-shift branch
		// chose a model.
		forecastModel = forecastModel == null ? ForecastParameters.DEFAULT_MODEL_COMBO : forecastModel;
				
		// The interval stored by the string-list forecast takes priority; a missing validation
		// permission counts as true and a missing frequency as -1. Model settings are picked as in
		// the level-shift call.
		predictions =  singleSeriesForecast(time, series, 
				parameters.getInterval() == null ? RefineTimeSeries.mostRecurrentLeastInterval(timestamps) : parameters.getInterval().longValue(),
				(validateFrequency!=null && validateFrequency.length==1) ? validateFrequency[0] : true, 
				parameters.isSmoothenAnomalies(), parameters.getForecast(), 
				(frequency!=null && frequency.length!=0) ? frequency[0] : -1, parameters.isDetectLevelShift(), 
				forecastModel, stlModel!=null && stlModel.length!=0 ? stlModel[0] : ((parameters.getSTLModels()!=null &&
				parameters.getSTLModels()[column]!=null) ? parameters.getSTLModels()[column] : STLModel.COMPETE), 
				(regressionParameters!=null && regressionParameters.length!=0 && regressionParameters[0]!=null) ? regressionParameters[0] 
						: ((parameters.getRegressionParameters()!=null && parameters.getRegressionParameters()[column]!=null) ? parameters.getRegressionParameters()[column] : new OLSRegressionParameters()), 
						(etsParameters!=null && etsParameters.length!=0 && etsParameters[0]!=null) ? etsParameters[0] 
								: ((parameters.getETSParameters()!=null && parameters.getETSParameters()[column]!=null) ? parameters.getETSParameters()[column] : new ETSParameters()), 
								(arimaParameters!=null && arimaParameters.length!=0 && arimaParameters[0]!=null) ? arimaParameters[0] 
										: ((parameters.getARIMAParameters()!=null && parameters.getARIMAParameters()[column]!=null) ? parameters.getARIMAParameters()[column] : new ARIMAParameters()));

		// Same tail extraction and post-processing as the level-shift path, with the spread of the
		// refined series passed in for the fluctuation step.
		double[] estimates = predictions.getEstimates();
		double[] forecasts = Arrays.copyOfRange(estimates, estimates.length - parameters.getForecast(),
				estimates.length);

		double[] postprocessedForecast = postProcess(forecasts,
				new BasicStatistics(predictions.getRefinedSeries()).getStandardDeviation(), forecastModel,
				parameters);
		predictions.setForecast(parameters, postprocessedForecast);
		return predictions;
	}

	public Forecast singleSeriesForecast(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval,
			boolean validateFrequency, boolean smoothenAnomalies, int forecastPoints, int frequency,
			boolean isDetectLevelShift, ForecastModel forecastModel, STLModel stlModel,
			OLSRegressionParameters regressionParameters, ETSParameters etsParameters, ARIMAParameters arimaParameters)
			throws MLException {

		// The refined series supplies real timestamps, a dummy time axis (1 to n per model's
		// contract) and the values; lastTimestamp anchors forecast timestamps.
		RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(timestamps, timeSeries, interval, smoothenAnomalies);
		long[] time = refinedTimeSeries.getTime();
		double[] dummyTime = refinedTimeSeries.getDummyTime();
		double[] series = refinedTimeSeries.getSeries();
		long lastTimestamp = time[time.length - 1];
		int instants = series.length;

		TrendHandler trendHandler = new TrendHandler(series);
		boolean hasTrend = trendHandler.isTrendDetected();
		FrequencyDomainOperations fDomain = null;
		// -1 means no frequency given; externalFrequency records that the caller supplied one,
		// which later turns a non-seasonal verdict into an error.
		boolean isSeasonal = frequency != -1;
		boolean externalFrequency = isSeasonal;
		boolean findFrequency = false;

		// an unvalidated frequency is not treated as external when level shifts are detected
		if (externalFrequency && isDetectLevelShift && !validateFrequency) {
			externalFrequency = false;
		}

		int configuredFrequency = frequency;
		// With validation on, a frequency is searched when none is given, when fewer than two full
		// seasons exist (12 with 24 points searches), or when the given one fails validation;
		// otherwise the given one is trusted.
		if (validateFrequency) {
			if (frequency == -1) {
				findFrequency = true;
			} else if (frequency * 2 >= instants) {
				findFrequency = true;
			} else if (!FrequencyValidation.isFrequencyValid(series, frequency)) {
				findFrequency = true;
			} else {
				isSeasonal = true;
			}
			// The search runs on the detrended series when a trend was found; a result of 0 means
			// non-seasonal, which is an error for a caller-supplied frequency and otherwise
			// becomes -1.
			if (findFrequency) {
				fDomain = hasTrend
						? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false)
						: new FrequencyDomainOperations(series, false);
				isSeasonal = fDomain.isSeasonal();
				frequency = fDomain.getTopValidFrequency(7);
				if (frequency == 0) {
					if (externalFrequency) {
						throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
					}
					frequency = -1;
					isSeasonal = false;
				}
				configuredFrequency = frequency;
			}
		} else if (frequency * 2 >= instants) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4059, Incompatible frequency - more than 2 seasons must be available !", null);
		}

		// A constant series gets frequency 1 and no trend unless the caller set the frequency;
		// model then takes its naive or linear routes.
		boolean isZeroVariance = new BasicStatistics(series).isZeroVariance();
		if (isZeroVariance) {
			if (!externalFrequency) {
				configuredFrequency = 1;
				frequency = 1;
				isSeasonal = false;
			}
			hasTrend = false;
		}

		// The chosen model's result is decorated with trend, seasonality, interval and the refined
		// history rounded to four decimals.
		Forecast forecastResult = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency,
				frequency, lastTimestamp, interval, forecastModel, stlModel, regressionParameters, etsParameters,
				arimaParameters, fDomain).setHasTrend(hasTrend).setTrendDirection(trendHandler.getTrendDirection())
				.setTrendStrength(trendHandler.getTrendStrength()).setIsSeasonal(isSeasonal)
				.setLastTimestamp(lastTimestamp).setInterval(interval)
				.setHistoricalData(MathUtils.fourDecimalFormat(series));
		// The configured frequency is reported only when the chosen model used seasonality, and a
		// constant series is never reported as seasonal.
		forecastResult.setFrequencyConfigured(forecastResult.isSeasonalGivenModel() ? configuredFrequency : -1)
				.setIsSeasonal(isZeroVariance ? false : isSeasonal).setZeroVariance(isZeroVariance);
		return forecastResult;
	}

	/**
	 * This method is used internally to model based on the configured forecastModel.
	 * <b> For combination models </b> - It will compute all the non-linear models, whose frequency aligns with the given one or not.
	 * and takes the best. 
	 * For <b> predefined combination flows </b> - It will run only specified nested models and also restricted to only auto-determining parameter values.
	 * For <b> specific non-combination-models </b> - User can have innumerable options to model series-specific forecasting. 
	 * @param dummyTime - Time Series: Assume that there are n data values and their numbers are (1, 2, 3,..., n). So, the timestamps are the sequential positive integers starting from one.
	 * @param series    - time-series
	 * @param isSeasonal  - whether a seasonal series or not
	 * @param forecastPoints - number of instants to forecast 
	 * @param fDomain - {@link FrequencyDomainOperations#FrequencyDomainOperations(double[], boolean)} object for invoking specific functions under it. 
	 * @param forecastModel - a flow/combination of models or particular model to evoke, instead of auto-determining
	 * @param regressionParameters {@link OLSRegressionParameters} object
	 * @param etsParameters {@link ETSParameters} object
	 * @param arimaParameters {@link ARIMAParameters} object
	 * @param lastTimestamp 	- the last timestamp
	 * @param interval 	the resolved interval
	 * @return a {@link Forecast} object which is a simple structure of contains different fit metadata including estimates, forecast, historical data and their performance indicators.
	 */
	protected Forecast model(double[] dummyTime, double[] series, boolean hasTrend, boolean isSeasonal, int forecastPoints, boolean externalFrequency, int frequency, 
			long lastTimestamp, long interval, ForecastModel forecastModel, STLModel stlModel, OLSRegressionParameters regressionParameters, ETSParameters etsParameters,
			ARIMAParameters arimaParameters, FrequencyDomainOperations fDomain) throws MLException {

		// Each branch returns a Forecast or throws; branches that call model again switch its
		// ARIMA settings to HK_Algorithm with no trend differencing first.
		int instants = series.length;
		
		switch (forecastModel) {
				
			case STL_MODELS:
				
				// Before selecting STL_Model, check whether both the trend line
				// and values of the series (except seasonality) are constants -> If so, use naive model
				
				BasicStatistics basicStatisticsSTL = new BasicStatistics(series);
				// A constant series gets the flat naive forecast instead of a decomposition.
				if(basicStatisticsSTL.isZeroVariance()) {
					return naiveForecast(basicStatisticsSTL.getMean(), series.length, forecastPoints,externalFrequency, lastTimestamp, interval, forecastModel, stlModel, etsParameters);
				}

				// Before selecting STL_Model, check whether the series is seasonal.
				if (frequency <= 0 || frequency * 2 > instants)
					throw new MLException(StatusCode.BAD_REQUEST,
							"4060, STL model inappropriate when series is non-seasonal ! ",
							null);
				
				STLDecomposition stl = new STLDecomposition(instants, frequency);
				// ADDITIVE and MULTIPLICATIVE fit that form only; any other value competes both
				// through bestSTLModel. Every failure is rethrown as a server error.
				switch (stlModel) {
				case ADDITIVE:
					try {
						return stl.additiveModel(dummyTime, series, frequency,
								forecastPoints, lastTimestamp, interval);
					} catch (MLException aE) {
						throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
								aE.getLocalizedMessage(), aE);
					}
				case MULTIPLICATIVE:
				try {
					return stl.multiplicativeModel(dummyTime, series, frequency,
							forecastPoints, lastTimestamp, interval);
				} catch (MLException mE) {
					throw new MLException(
							StatusCode.INTERNAL_SERVER_ERROR,
							mE.getLocalizedMessage(), mE);
				}
				default:// COMPETE
				{
					try {
						return stl.bestSTLModel(dummyTime, series,
								frequency, forecastPoints, lastTimestamp, interval);
					} catch (MLException cE) {
						throw new MLException(
								StatusCode.INTERNAL_SERVER_ERROR,
								cE.getLocalizedMessage(), cE);
					}
				}
				}

			case ETS_MODELS:
				
				try {
					// Before selecting ETS_Model, check whether both the trend line
					// and values of the series (except seasonality) are constants -> If so, use naive model
					BasicStatistics basicStatisticsETS = new BasicStatistics(series);
					// A constant series gets the naive forecast, labelled with the configured ETS
					// model.
					if(basicStatisticsETS.isZeroVariance()) {
						// calculating mean of the series (except seasonality)
						return naiveForecast(basicStatisticsETS.getMean(), series.length, forecastPoints,externalFrequency, lastTimestamp, interval, forecastModel, stlModel, etsParameters);
					}
					return etsForecast(series, forecastPoints,lastTimestamp, interval,
							externalFrequency, frequency, etsParameters);
				} catch (MLException etsE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, etsE.getLocalizedMessage(), etsE);
				}

			case ARIMA_MODELS:
				try {
					// Order d cannot be set together with trend differencing, and HK_Algorithm
					// chooses AR and MA orders itself; these refusals pass through the catch below
					// and leave as server errors.
					if(arimaParameters.getSimpleARIMAControls()!=null) {
						if (arimaParameters.getSimpleARIMAControls().getOrderForDifferencing()!=null && arimaParameters.isTrendDifferencing()) {
							throw new MLException(StatusCode.BAD_REQUEST,
									"Should not provide order for Differencing(d), when trendDifferencing is set to True !", null);
						}else if(arimaParameters.getOptimizationStrategy().equals(OptimizationStrategy.HK_Algorithm) && (arimaParameters.getSimpleARIMAControls().getOrderForAutoRegression()!=null || arimaParameters.getSimpleARIMAControls().getOrderForMovingAverage()!=null)) {
							throw new MLException(StatusCode.BAD_REQUEST,
									"Should not provide orders for AR and MA, when optimization strategy is HK_Algorithm", null);
						}
					}
					return arimaForecast(series, 
							forecastPoints, lastTimestamp, interval, externalFrequency,
							isSeasonal, frequency, arimaParameters);
				} catch (MLException arimaE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, arimaE.getLocalizedMessage(), arimaE);
				}

			// fDomainForecast rebuilds its own spectral object, so a null fDomain from
			// singleSeriesForecast is harmless here.
			case FREQUENCY_DOMAIN_MODEL:
				try {
					return fDomainForecast(series, fDomain, frequency, forecastPoints, lastTimestamp, interval);
				} catch (MLException fE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, fE.getLocalizedMessage(), fE);
				}

			case REGRESSION_MODELS:
				try {
					LinkedHashSet<RegressionModel> regressionModels = regressionParameters.getRegressionModels();
					// returning linear model with trend of the series (except seasonality) if the values of the series (except seasonality) is a constant
					if(new BasicStatistics(series).isZeroVariance() && (regressionModels==null || regressionModels.isEmpty())) {
						regressionParameters.setRegressionModel(RegressionModel.LINEAR);
					}
					return regressionForecast(dummyTime, series, regressionParameters, false, 
							frequency, forecastPoints, lastTimestamp, interval);
				} catch (MLException nE) {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, nE.getLocalizedMessage(), nE);
				}

			// Linear regression competes with additive STL; a failure just removes that candidate,
			// the lower comparison RMSE wins, ties keep regression, and 5018 follows only when
			// both fail.
			case BLEND_1: {
				
				ForecastModel[] competeModels = new ForecastModel[2];
				competeModels[0] = ForecastModel.REGRESSION_MODELS;
				competeModels[1] = ForecastModel.STL_MODELS;

				regressionParameters.setRegressionModels(OLSRegressionParameters.LINEAR_MODEL);
				stlModel = STLModel.ADDITIVE;
				Forecast modelForecast = null;
				
				Forecast bestModelForecast = null;
				try {
					bestModelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, 
							frequency, lastTimestamp, interval, competeModels[0], stlModel, regressionParameters, etsParameters,
							arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm), fDomain);
				} catch (MLException e) {
				}
				
				for (int eachModel = 1; eachModel < competeModels.length; eachModel++) {

					try {
						modelForecast = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp,
								interval, competeModels[eachModel], stlModel, regressionParameters, etsParameters, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm), fDomain);
						if (bestModelForecast == null || modelForecast.getPerformanceIndicators().getRMSEForComparison() < bestModelForecast
								.getPerformanceIndicators().getRMSEForComparison()) {
							bestModelForecast = modelForecast;
						} 
					} catch (MLException e) {
						// excusable due to inability
					}
				}
				if (bestModelForecast == null)
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
				else
					return bestModelForecast;
			}
                
            // STL with the configured STL model competes with ARIMA; when both succeed the lower
            // comparison RMSE wins and a tie goes to ARIMA.
            case BLEND_2:
			{
				ForecastModel[] competeModelsBlendTwo = new ForecastModel[2];
				competeModelsBlendTwo[0] = ForecastModel.STL_MODELS;
				competeModelsBlendTwo[1] = ForecastModel.ARIMA_MODELS;
				
				Forecast[] blendTwo = new Forecast[2];
				Forecast bestForecastModelBlendTwo = null;
				
				for ( int eachModel = 0; eachModel < competeModelsBlendTwo.length; eachModel++) {
					try {
						blendTwo[eachModel] = model(dummyTime, series, hasTrend, isSeasonal, forecastPoints, externalFrequency, frequency, lastTimestamp,
								interval, competeModelsBlendTwo[eachModel], stlModel, regressionParameters, etsParameters, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm), fDomain);
					} catch (MLException e) {
					}
				}
				
				if(blendTwo[0] == null && blendTwo[1] == null)
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "5018, Could not forecast !", null);
				else {
					if(blendTwo[0]  == null && blendTwo[1] != null)
						bestForecastModelBlendTwo = blendTwo[1];
					else if(blendTwo[1] == null && blendTwo[0] != null)
						bestForecastModelBlendTwo = blendTwo[0];
					else 
						bestForecastModelBlendTwo = (blendTwo[0].getPerformanceIndicators().getRMSEForComparison() < blendTwo[1].getPerformanceIndicators().getRMSEForComparison()) ? blendTwo[0] : blendTwo[1];
				}
				return bestForecastModelBlendTwo;
			}
			
			// The level-shift model is a non-seasonal ARIMA fitted with HK_Algorithm; a
			// caller-supplied positive frequency is refused inside arimaForecast because seasonal
			// ARIMA is off.
			case LEVEL_SHIFT_FORECAST_MODEL:
			try {
				arimaParameters.setDoSeasonalARIMA(false)
						.setOptimizationStrategy(OptimizationStrategy.HK_Algorithm).setTrendDifferencing(false);
				return arimaForecast(series, forecastPoints, lastTimestamp,
						interval, externalFrequency, isSeasonal, frequency, arimaParameters);
			} catch (MLException lsfmE) {
				throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, lsfmE.getLocalizedMessage(), lsfmE);
			}

			// The combination flow fits up to three candidates chosen by trend and seasonality;
			// the second candidate falls back from ETS to STL to regression, so a slot stays
			// filled even when ETS fails.
			default:
				
				Forecast modelForecast1 = null, modelForecast2 = null, modelForecast3 = null;
				if (hasTrend) {
					if (isSeasonal) {
						// ETS combined models, best STL model and regression compete
						try {
							modelForecast1 = etsForecast(series, forecastPoints,
									lastTimestamp, interval, externalFrequency,
									frequency, etsParameters.setFrequency(frequency)
											.setModels(ETSParameters.getCombinedModels()));
						} catch (Exception etsE1) {
							try {
								modelForecast2 =new STLDecomposition(instants, frequency)
										.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
							} catch (Exception stlE1) {
								// beyond limitations
								modelForecast2 = regressionForecast(dummyTime, series,
										regressionParameters, true, frequency,
										forecastPoints, lastTimestamp, interval);
							}
						}
						// Reached when ETS succeeded: STL is tried as the second candidate, with
						// regression when STL cannot fit.
						if (modelForecast2 == null)
							try {
								modelForecast2 = new STLDecomposition(instants, frequency)
										.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
							} catch (Exception stlE2) {// beyond limits
								modelForecast2 = regressionForecast(dummyTime, series,
										regressionParameters, true, frequency,
										forecastPoints, lastTimestamp, interval);
							}
						modelForecast3 = regressionForecast(dummyTime, series,
								regressionParameters, true, frequency,
								forecastPoints, lastTimestamp, interval);
					} else {
						// ETS - pure trend models
						try {
							modelForecast1 = etsForecast(series, forecastPoints,
									lastTimestamp, interval, externalFrequency,
									frequency, etsParameters
											.setModels(ETSParameters.getPureTrendModels()));
						} catch (Exception etsE2) {
							modelForecast2 = regressionForecast(dummyTime, series,
									regressionParameters, true, frequency,
									forecastPoints, lastTimestamp, interval);
						}
						// Regression is the only other candidate for a trending, non-seasonal
						// series; STL needs seasonality and ARIMA is not tried here.
						if (modelForecast2 == null)
							modelForecast2 = regressionForecast(dummyTime, series,
									regressionParameters, true, frequency,
									forecastPoints, lastTimestamp, interval);
						// STL - Inappropriate
						// No modelForecast3
					}
				} else if (isSeasonal) {
					// ETS - pure seasonal models
					// STL - best model
					try {
						modelForecast1 = etsForecast(series, forecastPoints,
								lastTimestamp, interval, externalFrequency,
								frequency, etsParameters.setFrequency(frequency)
										.setModels(ETSParameters.getPureSeasonalModels()));
					} catch (Exception etsE3) {
						try {
							modelForecast2 =new STLDecomposition(instants, frequency)
									.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
						} catch (Exception stlE3) {
							modelForecast2 = regressionForecast(dummyTime, series,
									regressionParameters, true, frequency,
									forecastPoints, lastTimestamp, interval);
						}
					}
					if (modelForecast2 == null)
						try {
							modelForecast2 =new STLDecomposition(instants, frequency)
									.bestSTLModel(dummyTime, series, frequency, forecastPoints, lastTimestamp, interval);
						} catch (Exception stlE4) {
							modelForecast2 = regressionForecast(dummyTime, series,
									regressionParameters, true, frequency,
									forecastPoints, lastTimestamp, interval);
						}
					// Regression - Polynomial
					modelForecast3 = regressionForecast(dummyTime, series,
							regressionParameters
									.setRegressionModel(RegressionModel.POLYNOMIAL),
							true, frequency, forecastPoints, lastTimestamp, interval);
				} else {
					// Non- seasonal - ETS - 'n' - 'n' simple exponential smoothing
					// STL - inappropriate
					// Regression - auto
					// ARIMA - auto
					try {
						// A non-seasonal, untrended series tries simple exponential smoothing,
						// regression, and ARIMA whose failure is ignored.
						modelForecast1 = etsForecast(series, forecastPoints,
								lastTimestamp, interval, externalFrequency,
								frequency, etsParameters.setModels(
										new ETSModel[] { ETSModel.SIMPLE_ES }));
					} catch (Exception etsE4) {
						modelForecast2 = regressionForecast(dummyTime, series,
								regressionParameters, true, frequency,
								forecastPoints, lastTimestamp, interval);
					}
					if (modelForecast2 == null)
						modelForecast2 = regressionForecast(dummyTime, series,
								regressionParameters, true, frequency,
								forecastPoints, lastTimestamp, interval);
					
					try {
						modelForecast3 = arimaForecast(series, forecastPoints,
								lastTimestamp, interval, externalFrequency,
								isSeasonal, frequency, arimaParameters.setTrendDifferencing(false).setOptimizationStrategy(OptimizationStrategy.HK_Algorithm));
					} catch (Exception arimaE4) {
						// ARIMA stays out of the competition; ETS or regression answer
					}
				}
				// The smallest comparison RMSE wins; e.g. 2.0, 1.5 and 1.8 select the second
				// model. A tie with the first model goes to the later one, and a tie between the
				// second and third goes to the third.
				Double rmse1 = (modelForecast1 != null) ? modelForecast1.getPerformanceIndicators().getRMSEForComparison() : null;
				Double rmse2 = (modelForecast2 != null) ? modelForecast2.getPerformanceIndicators().getRMSEForComparison() : null;
				Double rmse3 = (modelForecast3 != null) ? modelForecast3.getPerformanceIndicators().getRMSEForComparison() : null;
				if (rmse1 != null) {
					if (rmse2 != null) {
						if (rmse3 != null) {
							if (rmse1 < ((rmse2 < rmse3) ? rmse2 : rmse3)) {
								return modelForecast1;
							} else {
								return (rmse2 < rmse3) ? modelForecast2 : modelForecast3;
							}
						} else {
							if (rmse1 < rmse2)
								return modelForecast1;
							else
								return modelForecast2;
						}
					} else {
						return modelForecast1;
					}
				} else if (rmse2 != null) {
					if (rmse3 != null) {
						return (rmse2 < rmse3) ? modelForecast2 : modelForecast3;
					} else {
						return modelForecast2;
					}
				} else if (rmse3 != null) {
					return modelForecast3;
				} else{
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, 
							"5018, Could not forecast !", null);
				}

		}
	}
	
	/**
	 * Builds a flat forecast at the mean over history and future, sized historicalPoints plus
	 * forecastPoints; performance is measured on the historical part only.
	 */
	private Forecast naiveForecast(double mean, int historicalPoints, int forecastPoints, boolean externalFrequency, long lastTimestamp, long interval, 
			ForecastModel forecastModel, STLModel stlModel, ETSParameters etsParameters) throws MLException {
		int totalDimension = historicalPoints + forecastPoints;
		double[] naiveForecast = new double[totalDimension];
		Arrays.fill(naiveForecast, mean);
		// The ensemble label is reported as regression; STL results carry STL fit details and ETS
		// results ETS fit details, while other models return the plain result.
		if(forecastModel.equals(ForecastModel.ENSEMBLE_MODEL))
			forecastModel = ForecastModel.REGRESSION_MODELS;
		
		Forecast forecastResult = new Forecast(1, forecastModel, new PerformanceIndicators(
				Arrays.copyOf(naiveForecast, historicalPoints), naiveForecast, false, 0), naiveForecast);
		
		switch(forecastModel) {
		case STL_MODELS:
			return forecastResult.setSTLForecastFitDetails(new STLForecastFitDetails(mean, historicalPoints, stlModel));
			
		case ETS_MODELS:
			// The configured ETS model only names the result; the fit itself is simple exponential
			// smoothing on the flat history, and a caller frequency with a non-seasonal configured
			// model is refused.
			ETSModel[] etsConfiguredModels = etsParameters.getModels();
			ETSModel etsModelConfigured = ETSModel.SIMPLE_ES;
			if(etsConfiguredModels != null && etsConfiguredModels.length > 0)
				etsModelConfigured = etsConfiguredModels[0];
			
			if (externalFrequency && !ETSParameters.SEASONAL_MODELS.contains(etsModelConfigured))
				throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
			
			return forecastResult
					.setETSFitDetails(new ExponentialSmoothing()
							.bestFitETS(Arrays.copyOf(naiveForecast, historicalPoints),
									etsParameters.setModels(new ETSModel[] { ETSModel.SIMPLE_ES }), forecastPoints)
							.setETSModel(etsModelConfigured));
		}
		return forecastResult;
	}

	private Forecast regressionForecast(double[] time, double[] series, OLSRegressionParameters regressionParameters, boolean isEnsembleModel,
			int frequency, int forecastPoints, long lastTimestamp, long interval) throws MLException {
		
		// Regression

		LinkedHashSet<RegressionModel> regressionModels = regressionParameters.getRegressionModels();
		// A polynomial degree without any regression model configured is refused, since the degree
		// applies only to the polynomial model.
		if (regressionParameters.getDegree() != null && (regressionModels==null || regressionModels.isEmpty())) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4061, Confirm regressionModel as Polynomial - degree is specified !", null);
		}
		
		int instants = time.length;
		// Combination flows on short series (below LOW_DATA_DIMENSION) drop polynomial models
		// before fitting.
		if (isEnsembleModel && instants < ForecastParameters.LOW_DATA_DIMENSION) {
			regressionParameters.setRegressionModels(OLSRegressionParameters.NON_POLYNOMIAL_MODELS);
		}
		
		// The only regressor is the dummy time index, so the fit is a function of position in the
		// series.
		double[][] independentVariables = new double[instants][1];
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			independentVariables[eachInstant][0] = time[eachInstant];
		}
		com.norvatia.ml.algo.regression.ols.QueryResult regressionFit = new FitRegressionModel().fit(series, independentVariables, regressionParameters);

		// Wrapping up with predictions

		double[] predictFor = new double[forecastPoints];
		// Future points continue the index; with 20 instants and 3 forecast points the regression
		// predicts at 21, 22 and 23.
		for(int eachForecastPoint = 0; eachForecastPoint < forecastPoints; eachForecastPoint++) {
			// Timestamps are taken in a way that, they always follows 1,2,...,n 
			predictFor[eachForecastPoint] = instants + eachForecastPoint + 1;
		}
		double[] regressionForecast = MathUtils.fourDecimalFormat(new ComputePredictions().predict(predictFor, regressionFit));
		double[] pastPredictions = regressionFit.getPredictions();
		// Indices the fit removed are taken out of the actual series so history and past
		// predictions line up; the walk expects removals in ascending order.
		int removals[] = regressionFit.getRemovals();
		int removalsDimension = removals.length;
		
		int workingDimension = instants - removalsDimension;
		double[] seriesAfterRemovals = new double[workingDimension];
		double[] finalPredictions = new double[workingDimension + forecastPoints];
		
		if(workingDimension == instants) {
			System.arraycopy(series, 0, seriesAfterRemovals, 0, instants);
		}else {
			// Points removed by the fit (e.g. extreme values) are dropped from the series as well
			int eachRemoval=0, afterRemovalIndex = 0;
			// With 6 instants and removals {1, 4}, the kept series is entries 0, 2, 3 and 5, so
			// workingDimension is 4 and predictions span 4 plus the forecast length.
			for (int eachInstant = 0; eachInstant < instants && afterRemovalIndex < workingDimension; eachInstant++) {
				if (eachRemoval < removalsDimension && removals[eachRemoval] == eachInstant) {
					eachRemoval++;
				} else { 
					seriesAfterRemovals[afterRemovalIndex] = series[eachInstant];
					afterRemovalIndex++;
				}
			}
		}
		
		for(int eachInstant = 0; eachInstant < workingDimension; eachInstant++) {
			finalPredictions[eachInstant] = MathUtils.fourDecimalFormat(pastPredictions[eachInstant]);
		}
		
		System.arraycopy(regressionForecast, 0, finalPredictions, workingDimension, forecastPoints);
		// The coefficient count is passed to PerformanceIndicators as the number of fitted
		// parameters.
		return new Forecast(frequency, ForecastModel.REGRESSION_MODELS,
				new PerformanceIndicators(seriesAfterRemovals, finalPredictions, false, regressionFit.getCoefficients().length), finalPredictions)
				.setRegressionFitDetails(regressionFit);
		}
	
	private Forecast fDomainForecast(double[] series, FrequencyDomainOperations fDomain, int frequency,
			int forecastPoints, long lastTimestamp, long interval) throws MLException {
		
		// Frequency Domain Model

			// extrapolate the series itself, its trend taken off and put back on
			TrendHandler trendHandler = new TrendHandler(series);
			// A detected trend is removed before the inverse-FFT extrapolation and put back
			// afterwards; values are rounded to two decimals.
			fDomain = new FrequencyDomainOperations(trendHandler.isTrendDetected() ? trendHandler.detrend(series) : series, false);
			double[] extrapolation = fDomain.ifftForecast(forecastPoints);
			double[] ifftForecast = DoubleStream.of(trendHandler.isTrendDetected() ? trendHandler.retrend(extrapolation) : extrapolation)
					.map(value -> MathUtils.twoDecimalFormat(value)).toArray();
			
			return new Forecast(frequency, ForecastModel.FREQUENCY_DOMAIN_MODEL, 
						new PerformanceIndicators(series, ifftForecast, true, fDomain.getEstimatedParametersCount()), ifftForecast);
	}

	private Forecast etsForecast(double[] series, int forecastPoints, long lastTimestamp, long interval, boolean externalFrequency, 
			int frequency, ETSParameters etsParameters) throws MLException {

		ETSModel[] etsModels = etsParameters.getModels();
		// Whether several ETS models compete decides how the frequency is passed on below.
		boolean multipleModels = etsParameters.getModels().length > 1;
		ETSFitDetails etsFitDetails = null;

		// ETS with single model shouldn't accept validateFrequency if that model is
		// non-seasonal or seasonal given frequency == -1

		if (frequency == -1) {// configured with a non-seasonal series
			// For a non-seasonal series a single seasonal model and the pure seasonal list are
			// refused, and the full model list is cut down to the pure trend models.
			if (etsModels.length == 1 && ETSParameters.SEASONAL_MODELS.contains(etsModels[0])) {
				throw new MLException(StatusCode.BAD_REQUEST, "4016, Series validated as non-seasonal !", null);
			} else if (Arrays.equals(etsModels, ETSParameters.getPureSeasonalModelsWithoutSimpleES())) {
				// given models are only additive, multiplicative models.
				// if the series is non-seasonal, how come entertain those models
				throw new MLException(StatusCode.BAD_REQUEST,
						"4017, Series validated as non-seasonal, pure seasonal models not applicable !", null);
			} else if (Arrays.equals(etsModels, ETSModel.values())) {
				etsParameters.setModels(ETSParameters.getPureTrendModels());
			}
		} else {// configured with a seasonal series
			
			// For a seasonal series several models must include a seasonal one when the caller
			// gave the frequency; a single model gets the frequency when it was given or when the
			// model is seasonal, otherwise none is set.
			if (multipleModels) {
				boolean applicable = false;
				for(ETSModel eachModel: etsModels) {
					if(ETSParameters.SEASONAL_MODELS.contains(eachModel))
						applicable = true;
				}
				if(!applicable && externalFrequency)
					throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
				etsParameters.setFrequency(frequency);
			}else if (etsModels.length == 1 && externalFrequency) {
				etsParameters.setFrequency(frequency);
			}
			else if(ETSParameters.SEASONAL_MODELS.contains(etsModels[0]))
				etsParameters.setFrequency(frequency);
		}
		
		// bestFitETS chooses among the configured models; its estimate covers history and the
		// forecast points.
		etsFitDetails = new ExponentialSmoothing().bestFitETS(series, etsParameters, forecastPoints);
		double[] etsEstimate = etsFitDetails.getEstimate();

		return new Forecast(frequency, ForecastModel.ETS_MODELS, etsFitDetails.getPerformanceIndicators(), etsEstimate)
				.setETSFitDetails(etsFitDetails);
	}

	private Forecast arimaForecast(double[] series, int forecastPoints, long lastTimestamp, 
			long interval, boolean externalFrequency, boolean isSeasonal, int frequency, ARIMAParameters arimaParameters)
			throws MLException {
		
		// An external frequency is not applicable when seasonal ARIMA is turned off

		if (!arimaParameters.isDoSeasonalARIMA() && externalFrequency && frequency > 0)
			throw new MLException(StatusCode.BAD_REQUEST, "4115, frequency not applicable !", null);
		
		ARIMAControls[] seasonalARIMAControls = arimaParameters.getSeasonalARIMAControls();
		ARIMAControls[] maxSeasonalARIMAControls = arimaParameters.getMaxSeasonalARIMAControls();
		if (arimaParameters.isDoSeasonalARIMA()) {
			if (seasonalARIMAControls != null) {
				// A single seasonal lag of 1 stands for the series frequency, e.g. lag 1 with
				// frequency 12 becomes lag 12; it is refused when the series is not seasonal.
				if ((seasonalARIMAControls.length == 1) && (seasonalARIMAControls[0].getLag() == 1)) {
					// A seasonal lag of 1 is replaced with the series frequency
					if(!isSeasonal)
						throw new MLException(StatusCode.BAD_REQUEST, "4129, Series does not exhibit any proper frequency. Set intended lag in seasonalARIMAControls !", null);
					seasonalARIMAControls[0].setLag(frequency);
				}
			}
			if (maxSeasonalARIMAControls != null) {
				if ((maxSeasonalARIMAControls.length == 1) && (maxSeasonalARIMAControls[0].getLag() == 1)) {
					if(!isSeasonal)
						throw new MLException(StatusCode.BAD_REQUEST, "4130, Series does not exhibit any proper freqeuncy. Set intended lag in maxSeasonalARIMAControls !", null);
					maxSeasonalARIMAControls[0].setLag(frequency);
				}
			}
			// With no seasonal controls given, a seasonal series gets one control at its
			// frequency, except frequency 1, the value given to constant series.
			if (arimaParameters.getSeasonalARIMAControls() == null && arimaParameters.getMaxSeasonalARIMAControls() == null
						&& (externalFrequency || isSeasonal) && frequency != 1) {
					arimaParameters.setSeasonalARIMAControls(new ARIMAControls[] { new ARIMAControls().setLag(frequency) });
			}
		}
		// fitARIMA returns forecasts covering history and the requested points, which become the
		// estimates.
		ARIMAFitDetails arimaFitDetails = new ARIMA().fitARIMA(series, arimaParameters, forecastPoints);
		
		double[] arimaEstimate = arimaFitDetails.getForecasts();

		return new Forecast(frequency, ForecastModel.ARIMA_MODELS, arimaFitDetails.getPerformanceIndicators(),
				arimaEstimate).setArimaFitDetails(arimaFitDetails);
	}

	// AdaptiveThresholds
	
	protected void frameAdaptiveThresholds(Forecast forecastResult, ForecastParameters parameters) throws MLException {

		boolean suppressNegatives = parameters.isSuppressNegatives();
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		
		long lastTimestamp = forecastResult.getLastTimestamp();
		long interval = forecastResult.getInterval();

		// Count and percentage clamp differently, so both at once are refused.
		if (isCount && isPercentage) {
			// can't be both count and percentage
			throw new MLException(StatusCode.BAD_REQUEST,
					" Metric can either be a count or a percentage, but not both !", null);
		}
		
		JSONObject forecasts = forecastResult.getForecast();
		JSONObject predictionMargins = forecastResult.getPerformanceIndicators().getFlatPredictionMargins();
		JSONObject adaptiveThresholds = new JSONObject();
		JSONObject eachInstantThresholds = null;
		int forecastDimension = forecasts.length(); 

		String eachResultantTimestamp = null;
		double eachPrediction = 0.0, eachInterval = 0.0, processedPrediction = 0.0, lower = 0.0, upper = 0.0;
		
		for (int eachPoint = 1; eachPoint <= forecastDimension; eachPoint++) {

			eachResultantTimestamp = String.valueOf(lastTimestamp + interval * eachPoint);

			// Processing predictions before framing thresholds per instant
			eachPrediction = processedPrediction = forecasts.getDouble(eachResultantTimestamp);
			// The stored prediction is clamped and rounded, but thresholds below are centred on
			// the unprocessed value kept in eachPrediction.
			if (suppressNegatives && processedPrediction < 0)
				processedPrediction = 0;
			if (isCount)
				processedPrediction = processedPrediction < 0 ? 0 : processedPrediction;
			if (isPercentage)
				processedPrediction = processedPrediction > 100 ? 100 : processedPrediction < -100 ? -100 : processedPrediction;
			processedPrediction = reportAsInteger ? Math.round(processedPrediction) : MathUtils.twoDecimalFormat(processedPrediction);
			forecasts.put(eachResultantTimestamp, processedPrediction);

			eachInstantThresholds = new JSONObject();

			// One band per confidence level, using margin entry k-1 for forecast point k; integer
			// reporting floors the lower and ceils the upper bound, so the band only widens.
			for (String eachConfidenceLevel : predictionMargins.keySet()) {
				eachInterval = predictionMargins.getJSONArray(eachConfidenceLevel).getDouble(eachPoint - 1);
				lower = eachPrediction - eachInterval;
				upper = eachPrediction + eachInterval;
				if (suppressNegatives) {
					lower = lower < 0 ? 0 : lower;
					upper = upper < 0 ? 0 : upper;
				}
				if (isCount) {
					lower = lower < 0 ? 0 : lower;
				}
				// Percentage thresholds keep the lower bound within 0 to 100 and cap the upper at
				// 100, while percentage predictions are clamped to -100..100.
				if (isPercentage) {
					lower = lower > 100 ? 100 : lower < 0 ? 0 : lower;
					upper = upper > 100 ? 100 : upper;
				}
				if (reportAsInteger) {
					lower = Math.floor(lower);
					upper = Math.ceil(upper);
				} else {
					lower = MathUtils.twoDecimalFormat(lower);
					upper = MathUtils.twoDecimalFormat(upper);
				}

				eachInstantThresholds.put(eachConfidenceLevel, new JSONObject().put("l", lower).put("u", upper));
			}
			adaptiveThresholds.put(eachResultantTimestamp, eachInstantThresholds);
		} // for - each instant that being forecasted ends here - with accuracy margins
		forecastResult.setForecast(forecasts).setAdaptiveThresholds(adaptiveThresholds);
		// Thresholds are flagged as worth using only when the refined history spreads more than
		// the configured standard deviation cut-off.
		forecastResult.setConsiderAdaptiveThresholds(new BasicStatistics(forecastResult.getRefinedSeries()).getStandardDeviation() > parameters.getStdevCutOff());
		
	}
	// Adaptive Threshold end
	
	//Post processing
	private double[] postProcess(double[] forecast, double refinedSeriesStdDev, ForecastModel forecastModel, ForecastParameters parameters) throws MLException {
		
		boolean isCount = parameters.isCount();
		boolean isPercentage = parameters.isPercentage();
		boolean reportAsInteger = parameters.reportAsInteger();
		int forecastPoints = forecast.length;
		
		if (isCount && isPercentage) {
			// can't be both count and percentage
			throw new MLException(StatusCode.BAD_REQUEST,
					"4126, Metric can either be a count or a percentage, but not both !", null);
		}
		
		Double upperBound = parameters.getUpperBound();
		Double lowerBound = parameters.getLowerBound();
			
		if (parameters.isSuppressNegatives()) {
			// For level-shift forecasts of at least 6 points, a trend in the forecast is removed
			// before negatives are clamped.
			if(parameters.isDetectLevelShift() && forecastModel.equals(ForecastModel.LEVEL_SHIFT_FORECAST_MODEL) && forecastPoints > 5) {
				TrendHandler handler = new TrendHandler(forecast, false);
				forecast = handler.isTrendDetected() ? handler.detrendWithoutScalingAndIntercept(forecast) : forecast;
			}
			if(parameters.isFluctuateForecast() && forecastModel.equals(ForecastModel.LEVEL_SHIFT_FORECAST_MODEL)) {
				double estimatesStdDev = new BasicStatistics(forecast).getStandardDeviation();
				// A level-shift forecast flatter than FLUCTUATE_FORECAST_SD_THRESHOLD times the
				// series spread gets normal noise with sigma a third of that spread; the fixed
				// seed makes the noise repeat across calls.
				if (estimatesStdDev < (ForecastParameters.FLUCTUATE_FORECAST_SD_THRESHOLD * refinedSeriesStdDev)) {
					double stdDev = refinedSeriesStdDev;
					if (stdDev != 0) {
						NormalDistribution Ndist = new NormalDistribution(0, stdDev / 3);
						Ndist.reseedRandomGenerator(12345l);
						for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
							forecast[eachIndex] += Ndist.sample();
						}
					}
				}
			}
			// Negatives are clamped only after the trend and noise steps, so noise cannot leave a
			// negative value.
			for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
				if (forecast[eachIndex]<0)
					forecast[eachIndex] = 0;
			}
		}

		for (int eachIndex = 0; eachIndex < forecastPoints; eachIndex++) {
			if (isCount) {
				forecast[eachIndex] = forecast[eachIndex] < 0 ? 0 : Math.round(forecast[eachIndex]);
			}
			if (isPercentage) {
				forecast[eachIndex] = forecast[eachIndex] > 100 ? 100 : forecast[eachIndex] < -100 ? -100 : forecast[eachIndex];
			}

			if (reportAsInteger) {
				forecast[eachIndex] = Math.round(forecast[eachIndex]);
			}

			// A value below the lower bound is first scaled by LOWER_BOUND_TOLERANCE; if still
			// below, it is set to a tolerance multiple of the bound, using the other tolerance for
			// a non-positive bound. The upper bound mirrors this.
			if (lowerBound != null) {
				if (forecast[eachIndex] < lowerBound) {
					forecast[eachIndex] = ForecastParameters.LOWER_BOUND_TOLERANCE * forecast[eachIndex];
				}
				if (forecast[eachIndex] < lowerBound) {
					forecast[eachIndex] = lowerBound > 0 ? ForecastParameters.LOWER_BOUND_TOLERANCE * lowerBound
							: ForecastParameters.UPPER_BOUND_TOLERANCE * lowerBound;
				}
			}
			if (upperBound != null) {
				if (forecast[eachIndex] > upperBound) {
					forecast[eachIndex] = ForecastParameters.UPPER_BOUND_TOLERANCE * forecast[eachIndex];
				}
				if (forecast[eachIndex] > upperBound) {
					forecast[eachIndex] = upperBound > 0 ? ForecastParameters.UPPER_BOUND_TOLERANCE * upperBound
							: ForecastParameters.LOWER_BOUND_TOLERANCE * upperBound;
				}
			}
		}
		return forecast;
	}

	// Anomaly Explanation
	
	protected JSONArray getAnomalyProfile(ArrayList<Forecast> forecastResults, ArrayList<BasicStatistics> statistics, ArrayList<String> queryData, ForecastParameters parameters) {
		
		// Reparses the held-out rows the same way as training rows, with null for missing or
		// malformed values.
		int instants = queryData.size();
		int columnsToForecast = queryData.get(0).split(",", -1).length - 1;

		// Phase 3 - SEPERATION

		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<>();

		// Each element of 'separateColumns' array list wraps up single sensurement

		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<>());
		}
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = queryData.get(eachInstant).split(",", -1);
			timestamps.add(Long.parseLong(eachDataPoint[0]));

			for (int eachColumn = 1; eachColumn <= (columnsToForecast); eachColumn++) {
				// when no data present for eachColumn after splitting, the second check would
				// raise ArrayIndexOutofBoundsException
				if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					// We are filling as empty, to handle interdependency
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}
		JSONArray deepExplanations = new JSONArray();
		List<String> anomalyReplacedQueryPoints = new ArrayList<String>();
		// One output row per held-out point: its timestamp, then each value, replaced by the
		// prediction when flagged anomalous.
		String[][] replacedPoints = new String[instants][columnsToForecast+1];
		for (int eachQueryValue = 1; eachQueryValue <= instants; eachQueryValue++) {
			int anomalyCount = 0;
			int upperAnomaly = 0;
			int lowerAnomaly = 0;
			HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<String, Map<String, Double>>();
			HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<String, Map<String, Double>>();

			replacedPoints[eachQueryValue - 1][0] = String.valueOf(timestamps.get(eachQueryValue - 1));

			for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
				double eachPrediction = 0.0, eachInterval = 0.0, lower = 0.0, upper = 0.0;
				String eachResultantTimestamp = null;
				Double givenValue = separateColumns.get(eachColumn).get(eachQueryValue - 1);
				if (givenValue == null || forecastResults.get(eachColumn) == null) {
					// A missing value, or a column with no forecast, is passed on as it came
					replacedPoints[eachQueryValue - 1][eachColumn + 1] = givenValue == null ? "" : String.valueOf(givenValue);
					continue;
				}
				// Held-out points are matched by position: the k-th row reads the forecast at
				// lastTimestamp plus interval times k, not at its own timestamp.
				long lastTimeStamp = forecastResults.get(eachColumn).getLastTimestamp();
				long interval = forecastResults.get(eachColumn).getInterval();
				int pastDataCount = forecastResults.get(eachColumn).getRefinedSeries().length;
				JSONObject predictionMargins = forecastResults.get(eachColumn).getPerformanceIndicators().getFlatPredictionMargins();
				double actualValue = separateColumns.get(eachColumn).get(eachQueryValue - 1);

				eachResultantTimestamp = String.valueOf(lastTimeStamp + interval * eachQueryValue);
				eachPrediction = forecastResults.get(eachColumn).getForecast().getDouble(eachResultantTimestamp);
				// The margin is taken from the level named by ANOMALY_THRESHOLD, so that level
				// must be among the forecast's prediction margins.
				eachInterval = predictionMargins.getJSONArray(String.valueOf(ForecastParameters.ANOMALY_THRESHOLD)).getDouble(eachQueryValue - 1);
				lower = eachPrediction - eachInterval;
				upper = eachPrediction + eachInterval;
				double deviationPercentage = ((actualValue - eachPrediction) / eachPrediction) * 100;
				double absoluteDeviationPercentage = Math.abs(deviationPercentage);
				List<Double> list = DoubleStream.of(forecastResults.get(eachColumn).getRefinedSeries()).boxed().collect(Collectors.toList());
				// The last 7 refined values feed the contextual significance score.
				List<Double> recentPast = list.subList((pastDataCount - 7), (pastDataCount));
				double[] recentPastData = recentPast.stream().mapToDouble(x -> x).toArray();
				// A point is anomalous only when outside the band and more than 20% off;
				// prediction 100 with margin 15 flags 125 (25%) but not 118 (18%).
				if((actualValue > upper || actualValue < lower) && absoluteDeviationPercentage > 20){
					Map<String, Double> predictions = new LinkedHashMap<String, Double>();
					predictions.put("Expected", eachPrediction);
					predictions.put("Actual", actualValue);
					predictions.put("Difference", Math.abs(eachPrediction - actualValue));
					// With a zero prediction the percentage is infinite, so it is replaced by the
					// actual value for a constant column, otherwise by the difference relative to
					// the column's standard deviation.
					if(eachPrediction == 0) {
						double deviation = 0;
						if(statistics.get(eachColumn).getStandardDeviation() == 0) {
							deviation = actualValue;
						}
						else{
							deviation = ((eachPrediction - actualValue)
									/ (eachPrediction + statistics.get(eachColumn).getStandardDeviation())) * 100;
						}
									 
						predictions.put("DeviationPercentage", Math.abs(deviation));
					}
					else {
						predictions.put("DeviationPercentage", absoluteDeviationPercentage);
					}
					predictions.put("ContexualSignificance", BasicStatistics.getContextualSignificance(recentPastData));
					// Anomalies are split by side and keyed by 1-based column; the timestamp gets
					// only the non-empty groups.
					if (actualValue > eachPrediction) {
						upperAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						upperAnomaly++;
					}
					if (actualValue < eachPrediction) {
						lowerAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						lowerAnomaly++;
					}
					anomalyCount++;
					replacedPoints[eachQueryValue - 1][eachColumn + 1] = String.valueOf(eachPrediction);
				}
				else{
					replacedPoints[eachQueryValue - 1][eachColumn + 1] = String.valueOf(actualValue);
				}
			}
			JSONObject anomaly = new JSONObject();
			if (anomalyCount > 0) {
				if (upperAnomaly == 0) {
					anomaly.put("lowerAnomalies", new JSONObject(lowerAnomalies));
				} else if (lowerAnomaly == 0) {
					anomaly.put("upperAnomalies", new JSONObject(upperAnomalies));
				} else {
					anomaly.put("upperAnomalies", new JSONObject(upperAnomalies)).put("lowerAnomalies", new JSONObject(lowerAnomalies));
				}
				deepExplanations.put(new JSONObject().put(String.valueOf(timestamps.get(eachQueryValue - 1)), anomaly));
			}
		} 
		for(String[] eachValue : replacedPoints ) {
			anomalyReplacedQueryPoints.add(String.join(",", eachValue));
		}
		// The rebuilt rows, anomalies replaced by predictions, are stored on parameters as
		// comma-joined strings for the caller.
		parameters.setanomalyReplacedQueryPoints(anomalyReplacedQueryPoints);
		return deepExplanations;
	}
	
	protected JSONArray getAnomalyProfileOnTrain(ArrayList<Forecast> forecastResults, ArrayList<BasicStatistics> statistics, ArrayList<Long> timeStam, ForecastParameters parameters) throws MLException {
		
		JSONArray deepExplanations = new JSONArray();
		// The instant count comes from the first column that has a forecast, or 0 when none has.
		int instants = forecastResults.stream().filter(Objects::nonNull).findFirst().map(forecast -> forecast.getRefinedSeries().length).orElse(0);
		int columnsToAnomalyProfile = forecastResults.size();

		double lower = 0.0, upper = 0.0, eachPrediction = 0.0, eachActualValue = 0.0, eachFlatMargin = 0.0,
				deviationPercentage = 0.0 ,absoluteDeviationPercentage = 0.0;
		double[] recentPastContextualSignificance = new double[columnsToAnomalyProfile];

		double[][] refinedSeries = new double[instants][columnsToAnomalyProfile];
		double[][] estimates = new double[instants][columnsToAnomalyProfile];
		double[][] flatPredictionMargins = new double[instants][columnsToAnomalyProfile];
		for (int eachColumn = 0; eachColumn < forecastResults.size(); eachColumn++) {
			if (forecastResults.get(eachColumn) == null) continue; // no forecast for this column
			// Each column's refined series, its in-sample estimates (the first n estimates) and
			// their margins are stored under the column index.
			refinedSeries[eachColumn] = forecastResults.get(eachColumn).getRefinedSeries();
			estimates[eachColumn] = Arrays.copyOfRange(forecastResults.get(eachColumn).getEstimates(),
					0, refinedSeries[eachColumn].length);
			recentPastContextualSignificance[eachColumn] = BasicStatistics.getContextualSignificance(
			Arrays.copyOfRange(refinedSeries[eachColumn], (refinedSeries[eachColumn].length - 7), (refinedSeries[eachColumn].length)));
			flatPredictionMargins[eachColumn] = this.getFlatPredictionMarginEstimates(refinedSeries[eachColumn], estimates[eachColumn]);
		}
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			int anomalyCount = 0;
			int upperAnomaly = 0;
			int lowerAnomaly = 0;
			HashMap<String, Map<String, Double>> upperAnomalies = new HashMap<String, Map<String, Double>>();
			HashMap<String, Map<String, Double>> lowerAnomalies = new HashMap<String, Map<String, Double>>();
			for (int eachColumn = 0; eachColumn < columnsToAnomalyProfile; eachColumn++) {
				if (forecastResults.get(eachColumn) == null) continue; // no forecast for this column

				eachActualValue = refinedSeries[eachColumn][eachInstant];
				eachPrediction = estimates[eachColumn][eachInstant];
				eachFlatMargin = flatPredictionMargins[eachColumn][eachInstant];
				lower = eachPrediction - eachFlatMargin;
				upper = eachPrediction + eachFlatMargin;

				deviationPercentage = ((eachActualValue - eachPrediction) / eachPrediction) * 100;
				absoluteDeviationPercentage = Math.abs(deviationPercentage);

				// Same rule as the held-out profile: outside the flat margin band and more than
				// 20% off the in-sample estimate.
				if ((eachActualValue > upper || eachActualValue < lower) && absoluteDeviationPercentage > 20) {
					Map<String, Double> predictions = new LinkedHashMap<String, Double>();
					predictions.put("Expected", eachPrediction);
					predictions.put("Actual", eachActualValue);
					predictions.put("Difference", Math.abs(eachPrediction - eachActualValue));
					if(eachPrediction == 0) {
						double deviation = 0;
						if(statistics.get(eachColumn).getStandardDeviation() == 0) {
							deviation = eachActualValue;
						}
						else{
							deviation = ((eachPrediction - eachActualValue)
									/ (eachPrediction + statistics.get(eachColumn).getStandardDeviation())) * 100;
						}
									 
						predictions.put("DeviationPercentage", Math.abs(deviation));
					}
					else {
						predictions.put("DeviationPercentage", absoluteDeviationPercentage);
					}
					predictions.put("ContexualSignificance", recentPastContextualSignificance[eachColumn]);
					if (eachActualValue > eachPrediction) {
						upperAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						upperAnomaly++;
					}
					if (eachActualValue < eachPrediction) {
						lowerAnomalies.put(String.valueOf(eachColumn + 1), predictions);
						lowerAnomaly++;
					}
					anomalyCount++;
				}
			}
			JSONObject anomaly = new JSONObject();
			if (anomalyCount > 0) {
				if (upperAnomaly == 0) {
					anomaly.put("lowerAnomalies", new JSONObject(lowerAnomalies));
				} else if (lowerAnomaly == 0) {
					anomaly.put("upperAnomalies", new JSONObject(upperAnomalies));
				} else {
					anomaly.put("upperAnomalies", new JSONObject(upperAnomalies)).put("lowerAnomalies",
							new JSONObject(lowerAnomalies));
				}
				// Anomalies are reported under the training timestamp at the same position.
				deepExplanations.put(new JSONObject().put(String.valueOf(timeStam.get(eachInstant)), anomaly));
			}
		}
		return deepExplanations;
	}
	
	/**
	 * Builds a margin per in-sample point from the fit error, scaled by the normal quantile for
	 * ANOMALY_THRESHOLD.
	 */
	public double[] getFlatPredictionMarginEstimates(double[] timeSeries, double[] estimate) throws MLException {
		if(estimate.length != timeSeries.length) {
			throw new MLException("estimate length should be equal to that of timeSeries", null);
		}
		// Normal two-sided quantiles per confidence level; ANOMALY_THRESHOLD must be one of these
		// keys, since a missing key yields null and fails when unboxed.
		Map<Double, Double> intervalMultipliers = new HashMap<Double, Double>();
		intervalMultipliers.put(70d, 1.04);
		intervalMultipliers.put(75d, 1.15);
		intervalMultipliers.put(80d, 1.28);
		intervalMultipliers.put(85d, 1.44);
		intervalMultipliers.put(90d, 1.64);
		intervalMultipliers.put(95d, 1.96);
		intervalMultipliers.put(99d, 2.58);
		
		TimeSeriesUtils.preCheckFiniteness(estimate, 0d);
		int instants = timeSeries.length;
		double rmse = 0, error = 0, standardError = 0;
		BasicStatistics timeSeriesStatistics = new BasicStatistics(timeSeries);
		BasicStatistics estimateStatistics = new BasicStatistics(estimate);
		// If either actuals or estimates are constant the margins stay all zero, as new arrays are
		// filled with zeros.
		boolean zeroVariance = timeSeriesStatistics.isZeroVariance() ? true : estimateStatistics.isZeroVariance();
		double actualsMean = timeSeriesStatistics.getMean();
		// rmse accumulates squared errors and standardError the squared spread of the actuals
		// about their mean.
		for(int eachInstant=0; eachInstant<instants; eachInstant++) {
			error = (estimate[eachInstant] - timeSeries[eachInstant]);
			standardError += Math.pow((timeSeries[eachInstant] -  actualsMean), 2);
			rmse += error * error;
		}
		double mse = MathUtils.fourDecimalFormat(rmse/instants);
		
		double flatPredictionStdev[] = new double[instants];
		double stdErrorFactor = 0.00, flatPredictionSigma = 0.00;
		if(!zeroVariance) {
		for (int eachPrediction = 0; eachPrediction < instants; eachPrediction++) {
				// Margin i is sqrt(MSE times (1 + (estimate i minus mean)^2 / spread)); actuals
				// {1,2,3} with estimates {1,2,4} give MSE 0.3333 and for the last point
				// sqrt(0.3333 times 3), about 1.0, before the multiplier.
				stdErrorFactor = Math.pow((estimate[eachPrediction] - actualsMean), 2) / standardError;
				flatPredictionSigma = Math.sqrt(mse * (1 + stdErrorFactor));
				flatPredictionStdev[eachPrediction] = Double.isFinite(flatPredictionSigma) ? flatPredictionSigma : 0;
			
		}
		}
		// Every margin is multiplied by the quantile for the threshold (1.96 at 95) and rounded to
		// two decimals.
		return MatrixUtils.createRealVector(flatPredictionStdev)
				.mapMultiply(intervalMultipliers.get(ForecastParameters.ANOMALY_THRESHOLD)).mapToSelf(value -> MathUtils.twoDecimalFormat(value)).toArray();
	}

}
