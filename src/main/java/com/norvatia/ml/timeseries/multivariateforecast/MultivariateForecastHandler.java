/*
 * Forecasts several aligned time series together with a per-series lagged linear regression, a
 * vector-autoregression style model, and a VarX variant that adds exogenous regressors. Public
 * entry points parse comma-separated rows of "timestamp,value1,value2,..." into timestamps and
 * per-column values, choose the sampling interval, and delegate to the list-based overloads that
 * do the modelling. The VAR path puts each series on an even grid, sets constant series aside,
 * strips trend and seasonal components, picks lag orders, fits one regression per series,
 * forecasts recursively, then adds the components and constant series back. The VarX path
 * regresses only the first series on its own lags and on current and lagged values of the others,
 * which are forecast one by one, then layers regressions on exogenous columns. The fields
 * frequency, lags and varLags are rewritten during each call and read later in the same call, so
 * one instance holds the state of the last forecast it ran.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;
import com.norvatia.ml.algo.regression.ols.ComputePredictions;
import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.arima.AutoCorrelationAnalysis;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.spectralanalysis.FrequencyDomainOperations;
import com.norvatia.ml.timeseries.stl.STLDecomposition;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultivariateForecastHandler {

	/**
	 * Seasonal period found per series by getLag; forecastVarX reads it to pass a period to each
	 * univariate forecast. It stays 0 for series the Fourier analysis finds non-seasonal.
	 */
	int[] frequency = null;
	/**
	 * Lag order per series, written by forecast, getOptimalLagBasedOnAIC and forecastVarX, and
	 * returned in the result after constant series are padded back in with lag 0.
	 */
	int[] lags = null;
	/**
	 * Largest seasonal period getLag accepts as a lag; longer periods are replaced from the
	 * seasonality profile.
	 */
	public static final int MAXIMUM_SEASONALITY_THRESHOLD = 366;
	/**
	 * Number of leading seasonality-profile periods tried in turn for STL decomposition of one
	 * series.
	 */
	public static final int TOP_N_SEASONAL_PROFILE_FREQUENCIES = 3;
	/**
	 * Per-variable lag layout (own lags, related indices, sum and maximum lag) written by each
	 * fitRegressionModel call and replaced by getOptimalLagBasedOnAIC with the winning
	 * combination's layout. The forecast loop must read the same layout that produced
	 * regressionFits, or coefficients and regressors would not line up.
	 */
	public VariableLags[] varLags;

	/**
	 * Copies the wrapped row list into an ArrayList and uses the string-parsing overload.
	 */
	public MultivariateForecast forecast(TimeSeriesData data, ForecastParameters parameters) throws MLException {
		return forecast(new ArrayList<>(data.getList()), parameters);
	}

	/**
	 * The column count comes from the first row: one timestamp plus N values. A row with a
	 * different field count gives null for every column at that instant, and an empty cell gives
	 * null for that cell only. For example "60,1.5,2.0" adds timestamp 60 and appends 1.5 and 2.0
	 * to the two value columns.
	 */
	public MultivariateForecast forecast(ArrayList<String> data, ForecastParameters parameters) throws MLException {
		int instants = data.size();
		int columnsToForecast = data.get(0).split(",").length - 1;
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();

		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}

		// Each gap between consecutive timestamps is counted. For timestamps 0, 60, 120, 240 the
		// map becomes {60: 2, 120: 1}.
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant).longValue() - timestamps.get(eachInstant - 1).longValue();
				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				} else {
					intervals.put(currentInterval, 1);
				}
			}
			for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
				if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}

		// Duplicate timestamps produce a zero gap; dropping it stops zero from being chosen as the
		// interval. The literal is a long so the Long key matches.
		intervals.remove(0l);

		// The interval chosen from the gap counts is written into the parameters, replacing any
		// interval the caller had set.
		long interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervals);
		return forecast(timestamps, separateColumns, parameters.setInterval(interval));
	}

	/**
	 * Core VAR forecast over raw timestamps and one value list per series. Series are regularised,
	 * constant ones set aside, decomposed, fitted and forecast recursively; if no regression can
	 * be fitted and the parameters allow, every series is forecast on its own instead.
	 */
	public MultivariateForecast forecast(ArrayList<Long> time, ArrayList<ArrayList<Double>> series,
			ForecastParameters parameters) throws MLException {

		int instants = time.size();
		// Fewer timestamps than ForecastParameters.MIN_LEARNING_SIZE are rejected before any work
		// is done.
		if (instants < ForecastParameters.MIN_LEARNING_SIZE) {
			throw new MLException(StatusCode.BAD_REQUEST, " Atleast 7 past instants are required to forecast ! ",
					null);
		}
		// A forecast length of -1 means half the length of the first series, so 40 observations
		// give 20 forecast points.
		parameters.setForecast(parameters.getForecast() == -1 ? series.get(0).size() / 2 : parameters.getForecast());

		// The relation map sends a variable index to the indices of the series used as its
		// regressors; an empty map means every variable is regressed on all series.
		HashMap<Integer, int[]> multivariateVariableRelationHashMap = parameters.getmultivariateVariableRelationHashMap();
		if (multivariateVariableRelationHashMap.size() != 0) {
			for (int eachVariable = 0; eachVariable < series.size(); eachVariable++) {
				int[] eachArray = multivariateVariableRelationHashMap.get(eachVariable);
				if ((eachArray == null || eachArray.length == 0))
					continue;
				ArrayList<Integer> array = IntStream.of(eachArray).boxed().collect(Collectors.toCollection(ArrayList::new));

				// A variable is always made a regressor of itself, so its own past values stay in
				// its model; the list is written back only when the index had to be added.
				if (!array.contains(eachVariable)) {
					array.add(eachVariable);
					multivariateVariableRelationHashMap.put(eachVariable,
							array.stream().mapToInt(Integer::intValue).toArray());
				}
				for (int eachIndex : array) {
					// An index past the last series would break the row selection in
					// fitRegressionModel, so it is rejected here.
					if (eachIndex > series.size() - 1) {
						throw new MLException(StatusCode.BAD_REQUEST,
								"4306, Kindly check the indices of the variable hashamp !", null);
					}
				}
			}
			parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
		}

		// Attribute Variables
		int attributes = series.size();
		int sizeOfRefinedSeries;
		int maxLag = 0;

		// Forecast Variables
		long lastTimestamp = 0;
		double[][] copyOfRefinedSeries = null;
		JSONArray forecastVsTime = null;
		double consolidatedAIC = 0;

		// A single series cannot form a multivariate model; this check comes after relation-map
		// validation, so a bad map index on a one-series input is reported first.
		if (attributes < 2) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4301, kindly provide more than one series to perform multivariate forecast, Applicable only for multivariate Series",
					null);
		}

		// Only callers of this overload who skip the string parser can arrive without an interval;
		// it is then derived from the raw timestamps.
		if (parameters.getInterval() == null) {
			parameters.setInterval(RefineTimeSeries.mostRecurrentLeastInterval(time));
		}

		// get the equal spaced and complete time stamp.
		ArrayList<Long> actualTime = new ArrayList<>(time);
		RefineTimeSeries refineTimeSeries = new RefineTimeSeries(time, series.get(0), parameters.getInterval(),
				parameters.isSmoothenAnomalies());
		sizeOfRefinedSeries = refineTimeSeries.getTime().length;
		// Rows are sized from the first refined series; every series is refined on the same
		// timestamps and interval, so their lengths are expected to match.
		double[][] refinedSeries = new double[attributes][sizeOfRefinedSeries];

		refinedSeries[0] = refineTimeSeries.getSeries();
		for (int eachSeries = 1; eachSeries < series.size(); eachSeries++) {
			refineTimeSeries = new RefineTimeSeries(new ArrayList<Long>(actualTime), series.get(eachSeries),
					parameters.getInterval(), parameters.isSmoothenAnomalies());
			refinedSeries[eachSeries] = refineTimeSeries.getSeries();
		}
		// The last grid timestamp anchors the keys of the forecast output: step k is keyed
		// lastTimestamp + k * interval.
		lastTimestamp = refineTimeSeries.getTime()[refineTimeSeries.getTime().length - 1];

		// Giving both an optimal lag and a maximum lag is rejected because the optimal lag
		// replaces the whole lag search.
		if (parameters.getOptimalLag() != null && parameters.getmaxLag() != null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4305, MaxLag not required when optimal lag is given!",
					null);
		}

		// get max lag
		maxLag = getMaxLag(sizeOfRefinedSeries, attributes, false);
		sizeOfRefinedSeries = refinedSeries[0].length;
		// The copy keeps every original row in its original order, taken before constant series
		// are removed, so the per-series indicators at the end can index it with restored
		// positions.
		copyOfRefinedSeries = MatrixUtils.createRealMatrix(refinedSeries).copy().getData();// for refitting the
																							// predicted values

		boolean isUserDefinedMaxLag = false;
		// validation for given maxLag
		if (parameters.getmaxLag() != null && parameters.getmaxLag() > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4303, MaxLag not compatible with the given datapoints, suggested maxLag: " + maxLag, null);
		}
		// user defined maxLag
		if (parameters.getmaxLag() != null) {
			isUserDefinedMaxLag = true;
			maxLag = parameters.getmaxLag();
			if (maxLag <= 0) {
				throw new MLException(StatusCode.BAD_REQUEST, "maxLag should be greater than or equal to one !",
						null);
			}
		}

		// check zero variance and remove it
		ArrayList<Integer> zeroVarianceIndices = new ArrayList<>();
		ArrayList<Double> zeroVarainceMean = new ArrayList<>();

		for (int eachSeries = 0; eachSeries < refinedSeries.length; eachSeries++) {
			BasicStatistics statistics = new BasicStatistics(refinedSeries[eachSeries]);
			if (statistics.isZeroVariance()) {
				zeroVarianceIndices.add(eachSeries);
				zeroVarainceMean.add(statistics.getMean());
			}
		}
		// After rows are removed, the relation map is renumbered so its indices point at the
		// shrunken matrix.
		if (!(zeroVarianceIndices.size() == 0) || !zeroVarianceIndices.isEmpty()) {
			refinedSeries = removeRows(refinedSeries, zeroVarianceIndices);
			attributes = refinedSeries.length;
			if (multivariateVariableRelationHashMap.size() != 0) {
				multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap,
						zeroVarianceIndices);
			}
		}

		// maxLag check
		if (!(isUserDefinedMaxLag)) {
			if (maxLag == 0 || maxLag < ForecastParameters.MIN_SEASONAL_LAG) {
				// compute maxLag bounded by the real matrix size.
				maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);
				if (maxLag == 0 || maxLag < ForecastParameters.MIN_SEASONAL_LAG) {
					// fall back to the minimum lag that fits the train split.
					maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
				}
				if (maxLag <= 0) {
					throw new MLException(StatusCode.BAD_REQUEST, "4302, Insufficient training data!", null);
				}
			}
		}

		// trend and seasonality analysis
		TrendHandler[] trendHandlerObject = new TrendHandler[attributes];
		double[][] stlResidual = new double[attributes][sizeOfRefinedSeries];
		StlResult[][] eachSTL = new StlResult[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
		boolean[][] eachSTLValid = new boolean[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
		int[][] stlFreq = new int[attributes][TOP_N_SEASONAL_PROFILE_FREQUENCIES];
		int[] stlValidFrequency = new int[attributes];
		double[] stlStrength = new double[attributes];
		boolean[] isVariableSeasonal = new boolean[attributes];
		FrequencyDomainOperations[] fDomains = new FrequencyDomainOperations[attributes];

		for (int eachAttributes = 0; eachAttributes < attributes; eachAttributes++) {

			// detrend the data
			trendHandlerObject[eachAttributes] = new TrendHandler(refinedSeries[eachAttributes], false);

			double[] eachSeries = (trendHandlerObject[eachAttributes].isTrendDetected())
					? trendHandlerObject[eachAttributes].detrendWithoutScaling(refinedSeries[eachAttributes])
					: null;

			// frequency analysis of the (detrended) series
			fDomains[eachAttributes] = (trendHandlerObject[eachAttributes].isTrendDetected())
					? new FrequencyDomainOperations(eachSeries, false)
					: new FrequencyDomainOperations(refinedSeries[eachAttributes], false);

			// A nonzero fundamental frequency marks the series seasonal, and the leading profile
			// periods are tried in order. The first decomposition with positive seasonality
			// strength is used and its remainder becomes the modelled series. A decomposition
			// without positive strength is still marked valid, and the next period decomposes its
			// remainder, so the decompositions cascade.
			if (!(fDomains[eachAttributes].getFundamentalFrequency() == 0)) {
				isVariableSeasonal[eachAttributes] = true;
				Object[] seasonalProfileFrequencies = fDomains[eachAttributes].getSeasonalityProfile().toArray();
				double[] refinedSeriesCopy = refinedSeries[eachAttributes];
				int seasonalProfileFrequencySize = seasonalProfileFrequencies.length;

				// Only the first TOP_N_SEASONAL_PROFILE_FREQUENCIES profile periods are kept; a
				// shorter profile is used as it is.
				if (seasonalProfileFrequencySize > TOP_N_SEASONAL_PROFILE_FREQUENCIES) {

					seasonalProfileFrequencies = Arrays.copyOfRange(seasonalProfileFrequencies, 0,
							TOP_N_SEASONAL_PROFILE_FREQUENCIES);
					seasonalProfileFrequencySize = seasonalProfileFrequencies.length;
				}
				for (int eachSeasonalProfFrequencies = 0; eachSeasonalProfFrequencies < seasonalProfileFrequencySize; eachSeasonalProfFrequencies++) {
					stlFreq[eachAttributes][eachSeasonalProfFrequencies] = (int) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
					StlDecomposition stl = new StlDecomposition(stlFreq[eachAttributes][eachSeasonalProfFrequencies]);
					eachSTL[eachAttributes][eachSeasonalProfFrequencies] = stl.decompose(refineTimeSeries.getDummyTime(),
							refinedSeriesCopy);
					double seasonalityStrength = STLDecomposition
							.ComputeSeasonalityStrength(eachSTL[eachAttributes][eachSeasonalProfFrequencies]);
					// For periods 12, 7, 30 where 12 has zero strength and 7 has 0.4, slots 0 and
					// 1 both end valid. The modelled series is the remainder of the period-7
					// decomposition, which itself decomposed the period-12 remainder, and both
					// decompositions' trend and seasonal parts are added back later.
					if (seasonalityStrength > 0) {
						stlStrength[eachAttributes] = seasonalityStrength;
						eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
						stlValidFrequency[eachAttributes] = (int) seasonalProfileFrequencies[eachSeasonalProfFrequencies];
						stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
						break;
					} else {
						eachSTLValid[eachAttributes][eachSeasonalProfFrequencies] = true;
						// When no period shows positive strength, the remainder of the first
						// decomposition is used and only slot 0 stays valid, so only that
						// decomposition is added back. The strength for this series stays 0.
						if (eachSeasonalProfFrequencies == (seasonalProfileFrequencySize - 1)) {
							stlResidual[eachAttributes] = eachSTL[eachAttributes][0].getRemainder();
							Arrays.fill(eachSTLValid[eachAttributes], false);
							eachSTLValid[eachAttributes][0] = true;
							break;
						}
						refinedSeriesCopy = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
						stlResidual[eachAttributes] = eachSTL[eachAttributes][eachSeasonalProfFrequencies].getRemainder();
					}
				}
			} else {
				isVariableSeasonal[eachAttributes] = false;
				// A non-seasonal series with a trend is modelled on its detrended values, unless
				// detrending left a constant, in which case the refined series is used as it is.
				if (trendHandlerObject[eachAttributes].isTrendDetected()) {
					if (new BasicStatistics(eachSeries).isZeroVariance()) {
						stlResidual[eachAttributes] = refinedSeries[eachAttributes];
					} else {
						stlResidual[eachAttributes] = eachSeries;
					}
				} else {
					stlResidual[eachAttributes] = refinedSeries[eachAttributes];
				}
			}
		}
		//check zero variance after STL, if detrended series become constant
		ArrayList<Integer> detrendedZeroVarianceIndices = new ArrayList<>();
		ArrayList<Double> detrendedZeroVarianceMean = new ArrayList<>();
		
		for (int eachSTLResidual = 0; eachSTLResidual < stlResidual.length; eachSTLResidual++) {
			BasicStatistics statistics = new BasicStatistics(stlResidual[eachSTLResidual]);
			if (statistics.isZeroVariance()) {
				detrendedZeroVarianceIndices.add(eachSTLResidual);
				detrendedZeroVarianceMean.add(statistics.getMean());
			}
		}
		
		// Indices found here refer to rows that remain after the first removal, not to original
		// positions; reinsertion at the end relies on this by undoing the two removals in reverse
		// order.
		if(!(detrendedZeroVarianceIndices.size() == 0) || !detrendedZeroVarianceIndices.isEmpty()) {
			stlResidual = removeRows(stlResidual, detrendedZeroVarianceIndices);
			attributes = stlResidual.length;
			if (multivariateVariableRelationHashMap.size() != 0) {
				multivariateVariableRelationHashMap = variableRelationHashMapIndexChange(multivariateVariableRelationHashMap,
						detrendedZeroVarianceIndices);
			}			
		}
		
		// fitRegressionModel reads the relation map from the parameters, so the renumbered map has
		// to be stored before any fit.
		parameters.setmultivariateVariableRelationHashMap(multivariateVariableRelationHashMap);
	
		// Optimal Lag Analysis
		if (parameters.getOptimalLag() == null) {
			lags = getARLag(stlResidual, maxLag);
		} else {
			lags = new int[attributes];
			Arrays.fill(lags, parameters.getOptimalLag());
		}

		// The sum of lags sizes the regressor columns and the largest lag sets how many leading
		// points have no complete lag window.
		int sumOfLags = 0;
		int maxOfLags = 0;

		for (int eachLag = 0; eachLag < lags.length; eachLag++) {
			if (lags[eachLag] > maxOfLags) {
				maxOfLags = lags[eachLag];
			}
			sumOfLags = sumOfLags + lags[eachLag];
		}
		
		// Any series with lag 0 sends the fit through the AIC search, which tries lag values from
		// 1 to maxLag for exactly those series.
		ArrayList<Integer> zeroLagIndices = new ArrayList<>();
		boolean allowFitRegression = true;
		for (int eachLag = 0; eachLag < attributes; eachLag++) {
			if (lags[eachLag] == 0) {
				allowFitRegression = false;
				zeroLagIndices.add(eachLag);
			}
		}
		QueryResult[] regressionFits = null; 
		if (allowFitRegression) {
			// A null result means the regressions hit a singular matrix even after the noise
			// retry; when univariate models are allowed the multivariate flag is cleared and the
			// univariate branch below runs.
			regressionFits = fitRegressionModel(stlResidual, lags, sumOfLags, maxOfLags, parameters);
			if (regressionFits == null) {
				if (parameters.isAllowUnivariateModel()) {
					parameters.setMultivariate(false);

				} else {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
							"5301, Could not evaluate the parameters because of matrix singularity", null);
				}
			}
		} else {
			// The maximum lag is recomputed with the matrix-size bound before the search, because
			// the search fits maxLag raised to the number of zero-lag series combinations.
			if (!isUserDefinedMaxLag) {
				maxLag = getMaxLag(sizeOfRefinedSeries, attributes, true);
				if (maxLag == 0 || maxLag < ForecastParameters.MIN_SEASONAL_LAG) {
					// fall back to the minimum lag that fits the train split.
					maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
				}
			}
			regressionFits = getOptimalLagBasedOnAIC(stlResidual, maxLag, parameters, lags, zeroLagIndices);
			if (regressionFits == null) {
				if (parameters.isAllowUnivariateModel()) {
					parameters.setMultivariate(false);

				} else {
					throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
							"5301, Could not evaluate the parameters because of matrix singularity", null);
				}
			}
		}
		// With a relation map, variables can have different largest lags and so different residual
		// counts. Each residual array is cut to n minus the largest lag of all variables so the
		// VAR indicators get equal lengths: with n = 100 and largest lags 5 and 3, the series with
		// lag 3 has 97 residuals and keeps the first 95.
		if (allowFitRegression && multivariateVariableRelationHashMap.size() != 0) {
			int maximumLag = -1;
			for(int eachLag = 0; eachLag < attributes; eachLag++) {
				int maxOfLag = varLags[eachLag].getMaxOfLags();
				if (maxOfLag > maximumLag) {
					maximumLag = maxOfLag;
				}
			}
			//get the residuals
			double[][] residual = new double[attributes][];
			if (regressionFits != null) {
				for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
					residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(), stlResidual[eachAttribute].length - maximumLag);
					regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
				}
			}
		} 
		
		// Univariate fallback: each input series is forecast alone with the ensemble model, the
		// estimates are transposed so each row holds one instant for all series, and the
		// consolidated AIC is the mean of the per-series AICc values.
		if (!parameters.isMultivariate()) {
			int observations = series.get(0).size();
			Forecast[] predictions = new Forecast[attributes];
			double[][] estimateMatrix = new double[attributes][observations + parameters.getForecast()];
			double[][] refinedSeriesUnivariate = new double[attributes][observations];
			for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
				predictions[eachColumn] = new ForecastHandler().singleSeriesForecast(time, series.get(eachColumn),
						parameters.getInterval(), true, true, parameters.getForecast(), -1, false,
						ForecastParameters.ForecastModel.ENSEMBLE_MODEL, ForecastParameters.STLModel.COMPETE,
						new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters());
				estimateMatrix[eachColumn] = predictions[eachColumn].getEstimates();
				refinedSeriesUnivariate[eachColumn] = predictions[eachColumn].getRefinedSeries();
				consolidatedAIC = consolidatedAIC + predictions[eachColumn].getPerformanceIndicators().getAICc();
			}
			estimateMatrix = MatrixUtils.createRealMatrix(estimateMatrix).transpose().getData();
			forecastVsTime = new JSONArray();
			// Forecast k is read from row sizeOfRefinedSeries + k and keyed by the first series'
			// last timestamp plus (k + 1) intervals, so with last timestamp 1000 and interval 60
			// the keys are 1060, 1120, and so on.
			for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
				JSONObject forecast = new JSONObject();
				forecast.put(
						String.valueOf(predictions[0].getLastTimestamp() + (eachForecast + 1) * parameters.getInterval()),
						new JSONArray(MathUtils.fourDecimalFormat(estimateMatrix[sizeOfRefinedSeries + eachForecast])));
				forecastVsTime.put(forecast);
			}

			consolidatedAIC = MathUtils.fourDecimalFormat(consolidatedAIC / attributes);
			return new MultivariateForecast(forecastVsTime, estimateMatrix, refinedSeriesUnivariate, predictions)
					.setConsolidatedAIC(consolidatedAIC).setForecastPoints(parameters.getForecast())
					.setTrainSplit(refinedSeriesUnivariate[0].length).setLastTimeStamp(lastTimestamp)
					.setInterval(parameters.getInterval()).setOptimalLag(0).setMaxLag(0).setMultivariate(false);
		}
		
		// Recursive multi-step forecast on the modelled series: forecastMatrix has one row per
		// instant and one column per series, and each step appends one row of predictions that
		// later steps use as lagged inputs.
		double[][] pastPredictions = new double[attributes][];
		double[][] residuals = new double[attributes][];
		forecastVsTime = new JSONArray();
	    double[] individualForecast = null;
		double[][] forecastMatrix = MatrixUtils.createRealMatrix(stlResidual).transpose().getData();
		int forecastMatrixLength = forecastMatrix.length;
		double[][] eachVariableData = null;
		double[][] coefficientMatrix = new double[attributes][];
		multivariateVariableRelationHashMap= parameters.getmultivariateVariableRelationHashMap();
		
		for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
			individualForecast = new double[attributes];
			int forecastLength = forecastMatrix.length;
			for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
				
				// Each variable uses its own lag layout from varLags, which matches the one used
				// when its regression was fitted.
				int eachMaxOfLag = varLags[eachVariable].getMaxOfLags();
				int eachSumOfLag = varLags[eachVariable].getSumOfLags();
				
				int[] selectedVariables = multivariateVariableRelationHashMap.get(eachVariable);
				
				// A zero placeholder row is appended and the last maxOfLag + 1 rows are taken,
				// bounds inclusive, so the one record independentMatrix builds sits on the
				// placeholder and reads its lags from the rows before it. With 100 rows and a
				// largest lag of 3, rows 97 to 100 are taken and the lags come from rows 99, 98
				// and 97.
				if (!(selectedVariables == null || selectedVariables.length == 0)) {
					eachVariableData = MatrixUtils.createRealMatrix(forecastMatrix).getData();
					eachVariableData = addRow(eachVariableData, new double[attributes]);
					
					int[] selectedDataRange = IntStream.rangeClosed(forecastLength - eachMaxOfLag, forecastLength).toArray();
					// Columns are taken in the relation array's order, the same row order
					// fitRegressionModel used, so regressors line up with the fitted coefficients.
					eachVariableData = MatrixUtils.createRealMatrix(eachVariableData)
							.getSubMatrix(selectedDataRange, selectedVariables).getData();

				} else {
					// Without a relation, all columns are used in series order, matching the
					// unreduced fit.
					eachVariableData = MatrixUtils.createRealMatrix(forecastMatrix).getData();
					eachVariableData = addRow(eachVariableData, new double[attributes]);
					eachVariableData = MatrixUtils.createRealMatrix(eachVariableData)
							.getSubMatrix(forecastLength - eachMaxOfLag, forecastLength, 0, attributes - 1).getData();
				}
				
				double[] independentLaggedSample = independentMatrix(eachVariableData, varLags[eachVariable].getLags(),
						eachSumOfLag, eachMaxOfLag, false)[0];

				QueryResult eachRegressionFit = regressionFits[eachVariable];
				double[] coefficients = eachRegressionFit.getCoefficients();
				// Coefficients from the first step are stored for the VAR indicators; they do not
				// change between steps.
				if (eachForecast == 0) {
					coefficientMatrix[eachVariable] = coefficients;
				}
				individualForecast[eachVariable] = new ComputePredictions().estimateLinear(coefficients,
						independentLaggedSample, true);

			}
			// All variables are predicted from the same history before the new row is added, so no
			// variable sees another's prediction for the same step.
			forecastMatrix = addRow(forecastMatrix, individualForecast);
		}
		
		// After transposing, each row is one series: its modelled history followed by the forecast
		// values taken after the original forecastMatrixLength rows.
		forecastMatrix = MatrixUtils.createRealMatrix(forecastMatrix).transpose().getData();
		double[][] finalPrediction = new double[attributes][sizeOfRefinedSeries + parameters.getForecast()];
		
		
		for (int index = 0; index < attributes; index++) {
			System.arraycopy(stlResidual[index], 0, finalPrediction[index], 0, stlResidual[index].length);
			System.arraycopy(forecastMatrix[index], forecastMatrixLength,
					finalPrediction[index], stlResidual[index].length,
					forecastMatrix[index].length - forecastMatrixLength);
		}
		
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			pastPredictions[eachVariable] = regressionFits[eachVariable].getPredictions();
			residuals[eachVariable] = regressionFits[eachVariable].getResiduals();
		}

		// Fitted values replace positions from the largest lag onward, and the first largest-lag
		// positions keep the modelled values: with n = 100 and largest lag 3, positions 3 to 99
		// take the 97 fitted values.
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			int optiLag = varLags[eachVariable].getMaxOfLags();
			int pairs = sizeOfRefinedSeries - optiLag;
			for (int eachData = 0; eachData < pairs; eachData++) {
				finalPrediction[eachVariable][eachData + optiLag] = pastPredictions[eachVariable][eachData];
			}
		}
		
		// For seasonal series, each valid decomposition's seasonal and trend parts are extended
		// over history plus horizon and added to the row. Non-seasonal series with a trend are
		// retrended instead.
		STLDecomposition stl = new STLDecomposition();
		for (int eachSeries = 0; eachSeries < attributes; eachSeries++) {
			if (!(stlFreq[eachSeries][0] == 0)) {
				for (int eachValidFrequency = (TOP_N_SEASONAL_PROFILE_FREQUENCIES
						- 1); eachValidFrequency >= 0; eachValidFrequency--) {
					if (eachSTLValid[eachSeries][eachValidFrequency]) {
						double[] seasonalForecast = stl.forecastSeasonalComponent(
								eachSTL[eachSeries][eachValidFrequency].getSeasonal(), parameters.getForecast(),
								stlFreq[eachSeries][eachValidFrequency]);
						double[] trendForecast = stl.forecastTrendComponent(refineTimeSeries.getDummyTime(),
								eachSTL[eachSeries][eachValidFrequency].getTrend(), parameters.getForecast());
						// The component forecasts are indexed up to the full row length, history
						// plus horizon, so each must cover that many points.
						int totalInstants = finalPrediction[0].length;
						for (int eachInstant = 0; eachInstant < totalInstants; eachInstant++) {
							finalPrediction[eachSeries][eachInstant] = trendForecast[eachInstant]
									+ seasonalForecast[eachInstant] + finalPrediction[eachSeries][eachInstant];
						}
					}
				}
			} else {
				finalPrediction[eachSeries] = (trendHandlerObject[eachSeries].isTrendDetected())
						? trendHandlerObject[eachSeries].retrendWithoutScaling(finalPrediction[eachSeries])
						: finalPrediction[eachSeries];
			}
		}
		
		// Series that became constant after decomposition are reinserted first, at their
		// post-first-removal positions, then originally constant series at their original
		// positions; reversing the removal order restores the input row order. Lags get 0 at each
		// reinserted position.
		if (!detrendedZeroVarianceIndices.isEmpty()) {
			finalPrediction = addZeroVarianceNaiveForecast(detrendedZeroVarianceIndices, detrendedZeroVarianceMean, finalPrediction);
			attributes = finalPrediction.length;
			lags = addElements(lags, detrendedZeroVarianceIndices);
			
		}

		if (!zeroVarianceIndices.isEmpty()) {
			finalPrediction = addZeroVarianceNaiveForecast(zeroVarianceIndices, zeroVarainceMean, finalPrediction);
			attributes = finalPrediction.length;
			lags = addElements(lags, zeroVarianceIndices);
		}

		// Indicators are built per restored row against the original values. regressionFitIndex
		// advances only for modelled series, because fits and decomposition results exist only for
		// those, in their reduced order.
		Forecast[] eachSeriesPI = new Forecast[attributes];
		int regressionFitIndex = 0;
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			TrendHandler trendHandlerStatistics = new TrendHandler(copyOfRefinedSeries[eachVariable]);
			if (!detrendedZeroVarianceIndices.isEmpty() && (detrendedZeroVarianceIndices.contains(eachVariable))) {
				PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable],
						finalPrediction[eachVariable], false, 0);
				
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, null).setZeroVariance(true)
						.setHasTrend(trendHandlerStatistics.isTrendDetected())
						.setTrendStrength(trendHandlerStatistics.getTrendStrength())
						.setTrendDirection(trendHandlerStatistics.getTrendDirection());
				
				
			} else if (!zeroVarianceIndices.isEmpty() && (zeroVarianceIndices.contains(eachVariable))) {
				PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable],
						finalPrediction[eachVariable], false, 0);
				
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, null).setZeroVariance(true)
						.setHasTrend(trendHandlerStatistics.isTrendDetected())
						.setTrendStrength(trendHandlerStatistics.getTrendStrength())
						.setTrendDirection(trendHandlerStatistics.getTrendDirection());
				
			} else {
				// The coefficient count is passed as the number of model parameters for this
				// series' indicators.
				PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable],
						finalPrediction[eachVariable], false, regressionFits[regressionFitIndex].getCoefficients().length);
				
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, regressionFits[regressionFitIndex])
						.setZeroVariance(false).setHasTrend(trendHandlerStatistics.isTrendDetected())
						.setTrendStrength(trendHandlerStatistics.getTrendStrength())
						.setTrendDirection(trendHandlerStatistics.getTrendDirection())
						.setFrequency(stlValidFrequency[regressionFitIndex])
						.setIsSeasonal((stlStrength[regressionFitIndex] > 0) ? isVariableSeasonal[regressionFitIndex]
								: false)
						.setSeasonalityStrength(stlStrength[regressionFitIndex]);
				regressionFitIndex++;
			}
		}
		
		// Transposing gives one row per instant, so each forecast entry is a JSON array of all
		// series' values, rounded to four decimals, keyed by its timestamp.
		finalPrediction = MatrixUtils.createRealMatrix(finalPrediction).transpose().getData();

		for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
			JSONObject forecast = new JSONObject();
			forecast.put(String.valueOf(lastTimestamp + (eachForecast + 1) * parameters.getInterval()),
					new JSONArray(MathUtils.fourDecimalFormat(finalPrediction[sizeOfRefinedSeries + eachForecast])));
			forecastVsTime.put(forecast);
		}
		
		// VAR parameter count is k * k * p with the largest lag p: 3 series and a largest lag of 2
		// give 18.
		int modelParameters = (attributes * (attributes * maxOfLags));
		
		VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes,sizeOfRefinedSeries, residuals, modelParameters,
				maxOfLags, coefficientMatrix, parameters.getForecast());
		
		MultivariateForecast forecastResults = new MultivariateForecast(forecastVsTime, finalPrediction, copyOfRefinedSeries, eachSeriesPI,lags)
				.setConsolidatedAIC(varPI.getAIC())
				.setForecastPoints(parameters.getForecast()).setLastTimeStamp(lastTimestamp)
				.setInterval(parameters.getInterval())
				.setMaxLag(maxLag).setMultivariate(true);
		// Variance decomposition is computed only on request, from the residuals and the
		// first-step coefficients.
		if (parameters.isCalculateFEVD()) {
			forecastResults.setFevd(varPI.calculateFEVD());
		}
		return forecastResults;
	}

	/**
	 * String-based VarX entry: the target rows are parsed as in forecast, and the exogenous rows,
	 * which have no timestamp column, are parsed into one array per exogenous column.
	 */
	public MultivariateForecast forecastVarX(ArrayList<String> data, ArrayList<String> pastExogeneousVariables,
			ArrayList<String> futureExogeneousVariables, ForecastParameters parameters) throws MLException {
		// Future exogenous values alone cannot be used, because the exogenous regressions are
		// fitted on past values.
		if (pastExogeneousVariables == null && futureExogeneousVariables != null) {

			throw new MLException(StatusCode.BAD_REQUEST,
					"4307, Future Exogeneous variables alone is not sufficient to forecast,"
							+ "past exogeneous variables is also needed to perform VarX",
					null);
		}

		int instants = data.size();
		int columnsToForecast = data.get(0).split(",").length - 1;
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();

		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = data.get(eachInstant).split(",");
			timestamps.add(Long.parseLong(eachDataPoint[0]));
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant).longValue() - timestamps.get(eachInstant - 1).longValue();
				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval) + 1);
				} else {
					intervals.put(currentInterval, 1);
				}
			}
			for (int eachColumn = 1; eachColumn <= columnsToForecast; eachColumn++) {
				if (eachDataPoint.length == columnsToForecast + 1 && Utils.hasValue(eachDataPoint[eachColumn])) {
					separateColumns.get(eachColumn - 1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				} else {
					separateColumns.get(eachColumn - 1).add(null);
				}
			}
		}

		intervals.remove(0l);

		long interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervals);
		double[][] pastExogVariables = null;
		double[][] futureExogVariables = null;
		// Past exogenous rows must match the target rows one for one, since the regressions pair
		// them by position.
		if (pastExogeneousVariables != null && !(pastExogeneousVariables.isEmpty())) {
			if (!(separateColumns.get(0).size() == pastExogeneousVariables.size())) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"4308, Dimension mismatch ! Number of datapoints does not match with exogenous variables", null);
			}
			pastExogVariables = dataframeConverter(pastExogeneousVariables);
		}
		// Past and future exogenous inputs must have the same number of columns, since each future
		// column is fed to the regression fitted on the past column at the same index.
		if (futureExogeneousVariables != null && !(futureExogeneousVariables.isEmpty())) {
			futureExogVariables = dataframeConverter(futureExogeneousVariables);
			if (!(pastExogVariables.length == futureExogVariables.length)) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"4309, Dimension mismatch ! Number of attributes of past exogenous variable does not match"
								+ " with future exogenous variables",
						null);
			}
		}

		return forecastVarX(timestamps, separateColumns, pastExogVariables, futureExogVariables,
				parameters.setInterval(interval));
	}

	/**
	 * VarX forecast of the first series: a regression on its own lags and on current and lagged
	 * values of the other series, whose future values come from univariate forecasts, plus
	 * stagewise regressions on exogenous columns. The other series' outputs are their univariate
	 * forecasts.
	 */
	public MultivariateForecast forecastVarX(ArrayList<Long> time, ArrayList<ArrayList<Double>> series,
			double[][] pastExogenousVariables, double[][] futureExogenousVariables, ForecastParameters parameters)
			throws MLException {

		// Here the default length of -1 is half the number of timestamps.
		if (parameters.getForecast() == -1) {
			parameters.setForecast(time.size() / 2);
		}
		// Future exogenous columns must hold exactly the forecast length; only the first column's
		// length is checked.
		if (futureExogenousVariables != null && !(futureExogenousVariables[0].length == parameters.getForecast())) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4310, Future Exogenous variable size does not match with forecast points", null);
		}
		double[][] independentVariables = new double[series.size()][];

		// Attribute Variables
		int attributes = series.size();
		int observations = series.get(0).size();
		int sizeOfRefinedSeries;
		int maxLag = 0;
		Integer optimalLag = parameters.getOptimalLag();

		// Forecast Variables
		long lastTimestamp = 0;
		double[][] copyOfRefinedSeries = null;
		JSONArray forecastVsTime = null;
		double consolidatedAIC = 0;

		if (attributes < 2) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4301, " + "Applicable only for multivariate Series", null);
		}
		if (parameters.getInterval() == null) {
			parameters.setInterval(RefineTimeSeries.mostRecurrentLeastInterval(time));
		}

		// get the equal spaced and complete time stamp.
		ArrayList<Long> actualTime = new ArrayList<>(time);
		RefineTimeSeries refineTimeSeries = new RefineTimeSeries(time, series.get(0), parameters.getInterval(),
				parameters.isSmoothenAnomalies());

		double[][] independentVariableEstimates = new double[series.size()][];
		sizeOfRefinedSeries = refineTimeSeries.getTime().length;
		double[][] refinedSeries = new double[attributes][sizeOfRefinedSeries];

		refinedSeries[0] = refineTimeSeries.getSeries();
		for (int eachSeries = 1; eachSeries < attributes; eachSeries++) {
			refineTimeSeries = new RefineTimeSeries(new ArrayList<Long>(actualTime), series.get(eachSeries),
					parameters.getInterval(), parameters.isSmoothenAnomalies());
			refinedSeries[eachSeries] = refineTimeSeries.getSeries();
		}
		lastTimestamp = refineTimeSeries.getTime()[refineTimeSeries.getTime().length - 1];

		if (parameters.getOptimalLag() != null && parameters.getmaxLag() != null) {
			throw new MLException(StatusCode.BAD_REQUEST, "4305, MaxLag not required when optimal lag is given!",
					null);
		}

		sizeOfRefinedSeries = refinedSeries[0].length;
		copyOfRefinedSeries = MatrixUtils.createRealMatrix(refinedSeries).copy().getData();

		boolean isUserDefinedMaxLag = false;
		maxLag = getMaxLag(sizeOfRefinedSeries, attributes, false);
		// validation for given maxLag
		if (parameters.getmaxLag() != null && parameters.getmaxLag() > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"4303, MaxLag not compatible " + "with the given datapoints, suggested maxLag: " + maxLag, null);
		}

		// user defined maxLag
		if (parameters.getmaxLag() != null) {
			isUserDefinedMaxLag = true;
			maxLag = parameters.getmaxLag();
			if (maxLag <= 0) {

				throw new MLException(StatusCode.BAD_REQUEST, "MaxLag should be greater than or equal to one !",
						null);
			}
		}

		// trend analysis
		TrendHandler[] trendHandlerObject = new TrendHandler[attributes];
		// With trend differencing each series is detrended and its handler kept for retrending;
		// without it the refined rows are used directly, so the two arrays share rows.
		double[][] detrendedSeries = new double[attributes][observations];
		for (int eachSeries = 0; eachSeries < refinedSeries.length; eachSeries++) {
			if (parameters.isTrendDifferencing()) {
				// detrend the data
				trendHandlerObject[eachSeries] = new TrendHandler(refinedSeries[eachSeries], false);
				detrendedSeries[eachSeries] = trendHandlerObject[eachSeries]
						.detrendWithoutScaling(refinedSeries[eachSeries]);
			} else {
				detrendedSeries[eachSeries] = refinedSeries[eachSeries];
			}
		}

		// maxLag check
		if (!(isUserDefinedMaxLag)) {
			maxLag = getMaxLag(sizeOfRefinedSeries, attributes, false);
			if (maxLag == 0 || maxLag < ForecastParameters.MIN_SEASONAL_LAG) {
				// fall back to the minimum lag that fits the train split.
				maxLag = minMaxLag(maxLag, attributes, sizeOfRefinedSeries);
			}
			if (maxLag < 0) {
				throw new MLException(StatusCode.BAD_REQUEST, "4302, Insufficient training data!", null);
			}
		}

		// Frequency analysis
		lags = getLag(detrendedSeries, maxLag);

		int sumOfLags = 0;
		int maxOfLags = 0;

		for (int eachLag = 0; eachLag < lags.length; eachLag++) {
			if (lags[eachLag] > maxOfLags) {
				maxOfLags = lags[eachLag];
			}
			sumOfLags = sumOfLags + lags[eachLag];
		}

		ForecastParameters univariateForecastParameters = null;
		Forecast univariateForecast = null;
		// Every series, target included, gets a univariate forecast on its modelled values over
		// the refined grid, with its period passed when it reaches
		// ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED. The part after the input length is kept
		// as future regressor values, and the full estimates serve as in-sample predictions.
		for (int eachSeries = 0; eachSeries < refinedSeries.length; eachSeries++) {

			// get left-out independent variable's forecast
			univariateForecastParameters = new ForecastParameters().setForecast(parameters.getForecast())
					.setForecastModels(new ForecastParameters.ForecastModel[] { ForecastParameters.ForecastModel.BLEND_2 });
			univariateForecast = new ForecastHandler().forecast(
					new ArrayList<Long>(LongStream.of(refineTimeSeries.getTime()).boxed()
							.collect(Collectors.toCollection(ArrayList::new))),
					new ArrayList<Double>(DoubleStream.of(detrendedSeries[eachSeries]).boxed()
							.collect(Collectors.toCollection(ArrayList::new))),
					frequency[eachSeries] < ForecastParameters.MIN_FREQUENCY_TO_BE_DETECTED ? univariateForecastParameters
							: univariateForecastParameters.setFrequencies(new int[] { frequency[eachSeries] }));
			independentVariables[eachSeries] = Arrays.copyOfRange(univariateForecast.getEstimates(), time.size(),
					time.size() + parameters.getForecast());
			independentVariableEstimates[eachSeries] = univariateForecast.getEstimates();

		}

		// Optimal Lag

		if (optimalLag != null && parameters.getOptimalLag() > maxLag) {
			throw new MLException(StatusCode.BAD_REQUEST, "4304, OptimalLag not compatible with the given"
					+ " datapoints, suggested optimalLag range (1 - " + maxLag + " )", null);
		} else if (parameters.getOptimalLag() != null) {
			optimalLag = parameters.getOptimalLag();
		}

		// One regression for the first series with present values included, so the other series'
		// forecasts at each step enter as current-time regressors.
		QueryResult regressionFit = fitRegressionModelForVarX(detrendedSeries, parameters, lags, sumOfLags, maxOfLags);

		if (!parameters.isMultivariate()) {

			Forecast[] predictions = new Forecast[attributes];
			double[][] estimateMatrix = new double[attributes][observations + parameters.getForecast()];
			double[][] refinedSeriesUnivariate = new double[attributes][observations];
			for (int eachColumn = 0; eachColumn < attributes; eachColumn++) {
				predictions[eachColumn] = new ForecastHandler().singleSeriesForecast(time, series.get(eachColumn),
						parameters.getInterval(), true, true, parameters.getForecast(), -1, false,
						ForecastParameters.ForecastModel.ENSEMBLE_MODEL, ForecastParameters.STLModel.COMPETE,
						new OLSRegressionParameters(), new ETSParameters(), new ARIMAParameters());
				estimateMatrix[eachColumn] = predictions[eachColumn].getEstimates();
				refinedSeriesUnivariate[eachColumn] = predictions[eachColumn].getRefinedSeries();
				consolidatedAIC = consolidatedAIC + predictions[eachColumn].getPerformanceIndicators().getAICc();
			}
			estimateMatrix = MatrixUtils.createRealMatrix(estimateMatrix).transpose().getData();
			forecastVsTime = new JSONArray();
			for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
				JSONObject forecast = new JSONObject();
				forecast.put(
						String.valueOf(predictions[0].getLastTimestamp() + (eachForecast + 1) * parameters.getInterval()),
						new JSONArray(MathUtils.fourDecimalFormat(estimateMatrix[sizeOfRefinedSeries + eachForecast])));
				forecastVsTime.put(forecast);
			}

			consolidatedAIC = MathUtils.fourDecimalFormat(consolidatedAIC / attributes);
			return new MultivariateForecast(forecastVsTime, estimateMatrix, refinedSeriesUnivariate, predictions)
					.setConsolidatedAIC(consolidatedAIC).setForecastPoints(parameters.getForecast())
					.setTrainSplit(refinedSeriesUnivariate[0].length).setLastTimeStamp(lastTimestamp)
					.setInterval(parameters.getInterval()).setOptimalLag(0).setMaxLag(0).setMultivariate(false);
		}
		double[][] pastPredictions = new double[attributes][];
		double[][] residuals = new double[attributes][];
		// Number of instants with a complete lag window; fitted values fill positions from
		// maxOfLags on.
		int pairs = sizeOfRefinedSeries - maxOfLags;
		forecastVsTime = new JSONArray();
		double[] individualForecast = null;
		// The last maxOfLags + 1 instants (column bounds inclusive) seed the rolling window: with
		// 50 points and a largest lag of 4, columns 45 to 49 become five rows after the transpose.
		double[][] forecastMatrix = MatrixUtils.createRealMatrix(detrendedSeries)
				.getSubMatrix(0, attributes - 1, detrendedSeries[0].length - maxOfLags - 1,
						detrendedSeries[0].length - 1)
				.getData();
		int forecastMatrixLength = forecastMatrix[0].length;
		forecastMatrix = MatrixUtils.createRealMatrix(forecastMatrix).transpose().getData();

		double[][] independentDataForForecast = MatrixUtils.createRealMatrix(forecastMatrix).copy().getData();

		double[][] independentUnivariateEstimates = MatrixUtils.createRealMatrix(independentVariables).transpose()
				.getData();

		// Each step appends the univariate forecasts of all series for that instant and trims the
		// window to its last maxOfLags + 1 rows. The one record built sits on the new row, so the
		// target reads only lagged values and the other series also contribute their current
		// forecasts.
		for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
			independentDataForForecast = addRow(independentDataForForecast, independentUnivariateEstimates[eachForecast]);

			independentDataForForecast = MatrixUtils.createRealMatrix(independentDataForForecast)
							.getSubMatrix(independentDataForForecast.length - maxOfLags - 1, independentDataForForecast.length - 1, 0, attributes - 1)
							.getData();
				
			individualForecast = new double[attributes];
			double[] independentLaggedSample = independentMatrix(independentDataForForecast, lags, sumOfLags, maxOfLags,
					true)[0];
			
			double[] coefficients = regressionFit.getCoefficients();
			// The coefficients are rounded to four decimals before every prediction.
			coefficients = MathUtils.fourDecimalFormat(coefficients);
			individualForecast[0] = new ComputePredictions().estimateLinear(coefficients, independentLaggedSample,
					true);
			// The target's prediction replaces slot 0 of the newest row, so the next step uses it
			// as the target's lag-1 value; the whole row, including the other series' univariate
			// forecasts, is added to the output.
			independentDataForForecast[independentDataForForecast.length - 1][0] = individualForecast[0];
			forecastMatrix = addRow(forecastMatrix, independentDataForForecast[independentDataForForecast.length - 1]);
		}

		forecastMatrix = MatrixUtils.createRealMatrix(forecastMatrix).transpose().getData();

		double[][] finalPrediction = new double[attributes][sizeOfRefinedSeries + parameters.getForecast()];
		for (int index = 0; index < attributes; index++) {
			System.arraycopy(detrendedSeries[index], 0, finalPrediction[index], 0, detrendedSeries[index].length);
			System.arraycopy(forecastMatrix[index], forecastMatrixLength,
					finalPrediction[index], detrendedSeries[index].length,
					forecastMatrix[index].length - forecastMatrixLength);
		}

		// In-sample predictions: the target uses its regression fit, the other series their
		// univariate estimates, with residuals taken over positions maxOfLags to n so all series
		// cover the same span.
		pastPredictions[0] = regressionFit.getPredictions();
		residuals[0] = regressionFit.getResiduals();
		for (int eachVariable = 1; eachVariable < attributes; eachVariable++) {

			pastPredictions[eachVariable] = Arrays.copyOfRange(independentVariableEstimates[eachVariable], 0,
					sizeOfRefinedSeries);
			residuals[eachVariable] = residual(Arrays.copyOfRange(detrendedSeries[eachVariable], maxOfLags, sizeOfRefinedSeries),
					Arrays.copyOfRange(independentVariableEstimates[eachVariable], maxOfLags, sizeOfRefinedSeries));
		}

		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			for (int eachData = 0; eachData < pairs; eachData++) {
				finalPrediction[eachVariable][eachData + maxOfLags] = pastPredictions[eachVariable][eachData];
			}
		}

		// Retrending reuses the handlers from the detrending step, which exist only when trend
		// differencing is on.
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			finalPrediction[eachVariable] = (parameters.isTrendDifferencing())
					? trendHandlerObject[eachVariable].retrendWithoutScaling(finalPrediction[eachVariable])
					: finalPrediction[eachVariable];
		}

		// Exogenous regressors are fitted on what the target forecast leaves unexplained, the
		// original refined target minus the in-sample part of its final prediction.
		QueryResult[] result = null;
		if (pastExogenousVariables != null) {
			int sizeOfPastExogenousVariables = pastExogenousVariables[0].length;
			int sizeOfExogenousAttributes = pastExogenousVariables.length;
			double[] finalVarTarget = finalPrediction[0];
			double[] varTargetResidual = residual(copyOfRefinedSeries[0], finalVarTarget);
			// Missing future exogenous values are forecast per column, reusing the parameters
			// object from the last iteration of the univariate loop above, including any period
			// set there for the last series.
			if (futureExogenousVariables == null) {
				futureExogenousVariables = new double[sizeOfExogenousAttributes][parameters.getForecast()];
				for (int eachPastExogVariable = 0; eachPastExogVariable < sizeOfExogenousAttributes; eachPastExogVariable++) {
					Forecast futureExogenousForecast = new ForecastHandler().forecast(time,
							new ArrayList<Double>(DoubleStream.of(pastExogenousVariables[eachPastExogVariable]).boxed()
									.collect(Collectors.toCollection(ArrayList::new))),
							univariateForecastParameters.setForecast(parameters.getForecast()));
					futureExogenousVariables[eachPastExogVariable] = Arrays.copyOfRange(futureExogenousForecast.getEstimates(),
							time.size(), time.size() + parameters.getForecast());

				}
			}
			LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = new LinkedHashSet<>();
			regressionModels.add(OLSRegressionParameters.RegressionModel.LINEAR);
			result = new QueryResult[pastExogenousVariables.length];
			double[] regressionEstimates = new double[pastExogenousVariables[0].length];
			// Fits are stagewise: each exogenous column is fitted to the residual left by the
			// previous ones, and their in-sample predictions are summed.
			for (int eachPastExogVariable = 0; eachPastExogVariable < sizeOfExogenousAttributes; eachPastExogVariable++) {
				result[eachPastExogVariable] = new FitRegressionModel()
						.fit(varTargetResidual,
								MatrixUtils.createRealMatrix(new double[][] { pastExogenousVariables[eachPastExogVariable] })
										.transpose().getData(),
								regressionModels, null, true, false);
				varTargetResidual = result[eachPastExogVariable].getResiduals();

				double[] eachRegressionEstimate = result[eachPastExogVariable].getPredictions();

				for (int everyPastExogVariable = 0; everyPastExogVariable < sizeOfPastExogenousVariables; everyPastExogVariable++) {
					regressionEstimates[everyPastExogVariable] += eachRegressionEstimate[everyPastExogVariable];
				}
			}

			double[][] regressionForecast = new double[sizeOfExogenousAttributes][parameters.getForecast()];
			double[] overallRegressionForecast = new double[parameters.getForecast()];
			// Each column's future values go through its own fit and the forecasts are summed per
			// step.
			for (int eachFutureExogVariable = 0; eachFutureExogVariable < sizeOfExogenousAttributes; eachFutureExogVariable++) {
				regressionForecast[eachFutureExogVariable] = new ComputePredictions()
						.predict(futureExogenousVariables[eachFutureExogVariable], result[eachFutureExogVariable]);
				for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
					overallRegressionForecast[eachForecast] += regressionForecast[eachFutureExogVariable][eachForecast];
				}
			}
			// Positions within the past exogenous length take the in-sample sum and later
			// positions the forecast sum: with 50 past points and 10 forecast points, index 55
			// adds overallRegressionForecast[5].
			for (int eachTargetFinalPrediction = 0; eachTargetFinalPrediction < finalPrediction[0].length; eachTargetFinalPrediction++) {
				if (eachTargetFinalPrediction < pastExogenousVariables[0].length) {
					finalPrediction[0][eachTargetFinalPrediction] += regressionEstimates[eachTargetFinalPrediction];
				} else {
					finalPrediction[0][eachTargetFinalPrediction] += overallRegressionForecast[eachTargetFinalPrediction
							- pastExogenousVariables[0].length];
				}
			}
		}

		// Indicators compare each prediction row with the original series; seasonality comes from
		// frequency analysis of the original series, detrended when a trend is found. Only the
		// target counts its regression coefficients as parameters.
		Forecast[] eachSeriesPI = new Forecast[attributes];
		for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {
			TrendHandler trendHandler = new TrendHandler(copyOfRefinedSeries[eachVariable]);
			boolean hasTrend = trendHandler.isTrendDetected();
			FrequencyDomainOperations fDomain = (hasTrend)
					? new FrequencyDomainOperations(trendHandler.detrend(copyOfRefinedSeries[eachVariable]), false)
					: new FrequencyDomainOperations(copyOfRefinedSeries[eachVariable], false);
			if (eachVariable > 0) {
				PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable],
						finalPrediction[eachVariable], false, 0);
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, null).setHasTrend(hasTrend)
						.setTrendStrength(trendHandler.getTrendStrength())
						.setTrendDirection(trendHandler.getTrendDirection()).setIsSeasonal(fDomain.isSeasonal());

			} else {
				PerformanceIndicators performanceIndicators = new PerformanceIndicators(copyOfRefinedSeries[eachVariable],
						finalPrediction[eachVariable], false, regressionFit.getCoefficients().length);
				eachSeriesPI[eachVariable] = new Forecast(performanceIndicators, regressionFit)
						.setHasTrend(hasTrend).setTrendStrength(trendHandler.getTrendStrength())
						.setTrendDirection(trendHandler.getTrendDirection()).setIsSeasonal(fDomain.isSeasonal());
			}

		}

		finalPrediction = MatrixUtils.createRealMatrix(finalPrediction).transpose().getData();

		for (int eachForecast = 0; eachForecast < parameters.getForecast(); eachForecast++) {
			JSONObject forecast = new JSONObject();
			forecast.put(String.valueOf(lastTimestamp + (eachForecast + 1) * parameters.getInterval()),
					new JSONArray(MathUtils.fourDecimalFormat(finalPrediction[sizeOfRefinedSeries + eachForecast])));
			forecastVsTime.put(forecast);
		}
		
		// The VAR indicators get no coefficient matrix, so only the AIC is reported here.
		int modelParameters = (attributes * (attributes * maxOfLags));
		VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes,sizeOfRefinedSeries, residuals,
				modelParameters, maxOfLags,null, parameters.getForecast());
		return new MultivariateForecast(forecastVsTime, finalPrediction, copyOfRefinedSeries, eachSeriesPI,lags)
				.setConsolidatedAIC(varPI.getAIC())
				.setForecastPoints(parameters.getForecast())
				.setLastTimeStamp(lastTimestamp).setInterval(parameters.getInterval()).setOptimalLag(maxOfLags)
				.setMaxLag(maxLag).setMultivariate(true);
	}

	/**
	 * Searches lag values from 1 to maxLag for the series whose automatic lag was 0, keeping the
	 * lags of the others. Combinations are tried in odometer order, each fitted and scored by VAR
	 * AIC, and the search stops at the first combination that does not lower the AIC. The winning
	 * combination's fits, varLags and lags are stored and the fits returned.
	 */
	private QueryResult[] getOptimalLagBasedOnAIC(double[][] scaledSeries, int maxLag, ForecastParameters params, int[] lags,
			ArrayList<Integer> zeroLagIndices) throws MLException {
		
		int modelParameters = 0;
		int attributes = scaledSeries.length;
		// The best index starts at 1, so when every fit fails the first combination's entry, which
		// holds null fits, is returned.
		int maxIndex = 1;
		double max = Double.MAX_VALUE;
		double[] consolidatedAIC = new double[(int) Math.pow(maxLag, zeroLagIndices.size())];
		double[][] residual = null;
		QueryResult[] regressionFits = null;
		Map<Integer, QueryResult[]> resultsForEachLag = new HashMap<>();
		Map<Integer, VariableLags[]> varLagsForEachLag = new HashMap<>();
		Map<Integer, int[]> allCombolag = new HashMap<>();
		if (zeroLagIndices != null) {
			int zeroLagCount = zeroLagIndices.size();
			if (zeroLagCount != 0) {
				// Two zero-lag series with maxLag 3 give 9 combinations: (1,1), (1,2), (1,3),
				// (2,1), and so on.
				int[][] combinations = optimalLagsPossibleCombinations(zeroLagCount, maxLag);
				for (int i = 1; i <= combinations.length; i++) {
					int[] eachNonZeroLags = Arrays.copyOf(lags, lags.length);
					for (int eachLag = 0; eachLag < zeroLagCount; eachLag++) {
						eachNonZeroLags[zeroLagIndices.get(eachLag)] = combinations[i - 1][eachLag];
					}
					int eachSumOfLags = 0;
					int eachMaxOfLag = 0;
					for (int eachLag = 0; eachLag < eachNonZeroLags.length; eachLag++) {
						if (eachNonZeroLags[eachLag] > eachMaxOfLag) {
							eachMaxOfLag = eachNonZeroLags[eachLag];
						}
						eachSumOfLags = eachSumOfLags + eachNonZeroLags[eachLag];
					}
					
					// Each combination is scored with k * k * p parameters, p being its largest
					// lag.
					modelParameters = (attributes * (attributes * eachMaxOfLag));
					regressionFits = fitRegressionModel(scaledSeries, eachNonZeroLags, eachSumOfLags, eachMaxOfLag,
							params);
					resultsForEachLag.put(i, regressionFits);
					// fitRegressionModel replaces the varLags field on every call, so each
					// combination's layout is saved under its index to be restored if it wins.
					varLagsForEachLag.put(i, varLags);
					allCombolag.put(i, eachNonZeroLags);

					int maximumLag = -1;
					for (int eachLag = 0; eachLag < attributes; eachLag++) {
						int maxOfLag = varLags[eachLag].getMaxOfLags();
						if (maxOfLag > maximumLag) {
							maximumLag = maxOfLag;
						}
					}
					// get the residuals
					residual = new double[attributes][];

					// A failed fit records no AIC and does not end the search; a fit that does not
					// improve on the best so far ends it.
					if (regressionFits != null) {
						for (int eachAttribute = 0; eachAttribute < attributes; eachAttribute++) {
							residual[eachAttribute] = Arrays.copyOf(regressionFits[eachAttribute].getResiduals(),
									scaledSeries[0].length - maximumLag);
							regressionFits[eachAttribute].setResiduals(residual[eachAttribute]);
						}
						resultsForEachLag.put(i, regressionFits);
						VARPerformanceIndicators varPI = new VARPerformanceIndicators(attributes,scaledSeries[0].length, residual,
								modelParameters, eachMaxOfLag, null, params.getForecast());

						consolidatedAIC[i - 1] = varPI.getAIC();
						if (max > consolidatedAIC[i - 1]) {
							max = consolidatedAIC[i - 1];
							maxIndex = i;

						} else {
							break;
						}
					}
				}
			}
		}
		varLags = varLagsForEachLag.get(maxIndex);
		this.lags = allCombolag.get(maxIndex);
		return resultsForEachLag.get(maxIndex);
	}

	/**
	 * Enumerates every array of the given size with entries from 1 to maxLag, as an odometer whose
	 * last position changes fastest. For size 2 and maxLag 2 it gives [1,1], [1,2], [2,1], [2,2].
	 */
	private int[][] optimalLagsPossibleCombinations(int arraySize, int maxLag) {
		int[] array = new int[arraySize];
		Arrays.fill(array, 1);
		final int combination = (int) Math.pow(maxLag, arraySize);

		int[][] combo = new int[combination][arraySize];

		for (int eachCombination = 0; eachCombination < combination; eachCombination++) {

			combo[eachCombination] = Arrays.copyOf(array, arraySize);

			for (int eachElement = arraySize - 1; eachElement >= 0; eachElement--) {
				array[eachElement]++;
				if (array[eachElement] <= maxLag) {
					break;
				}
				// A digit that passes maxLag resets to 1 and carries into the next position to the
				// left; a carry past the first position resets the whole array.
				array[eachElement] = 1;
				if (eachElement == 0) {
					Arrays.fill(array, 1);
				}
			}
		}
		return combo;
	}

	/**
	 * Fits one ordinary least squares regression per series on lagged values of its related
	 * series, or of all series when it has no relation, and records each variable's lag layout in
	 * varLags. A singular fit is retried once with random noise added to the regressors; if that
	 * also fails every fit is dropped and null returned.
	 */
	private QueryResult[] fitRegressionModel(double[][] series, int[] lags, int sumOfLags, int maxOfLags,
			ForecastParameters parameters) {

		int attributes = series.length;
		int finalDimension = series[0].length;
		int pairs = 0;
		HashMap<Integer, int[]> featureRelationHashMap = parameters.getmultivariateVariableRelationHashMap();

		QueryResult[] regressionFits = new QueryResult[attributes];
		LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = new LinkedHashSet<>();
		regressionModels.add(OLSRegressionParameters.RegressionModel.LINEAR);

		// The incoming sum and maximum are kept because the loop overwrites the parameters for
		// variables with relations, and variables without relations need the originals.
		int sumOfLagsCopy = sumOfLags;
		int maxOfLagsCopy = maxOfLags;
		varLags = new VariableLags[attributes];

		try {

			int[] selectedColumns = IntStream.range(0, finalDimension).toArray();
			for (int eachVariable = 0; eachVariable < attributes; eachVariable++) {

				double[] dependentVariableCopy = null;
				int[] eachFeatureRelation = featureRelationHashMap.get(eachVariable);
				int[] newLags;
				double[][] reducedSeries;
				// Related series are taken in the relation array's order with their own lags, and
				// the largest lag among them alone decides how many leading points are dropped
				// from this variable's target.
				if (!(eachFeatureRelation == null || eachFeatureRelation.length == 0)) {
					reducedSeries = MatrixUtils.createRealMatrix(series).getSubMatrix(eachFeatureRelation, selectedColumns)
							.getData();
					newLags = new int[eachFeatureRelation.length];
					sumOfLags = 0;
					maxOfLags = 0;
					int dependentVariableIndex = -1;
					for (int eachIndex = 0; eachIndex < eachFeatureRelation.length; eachIndex++) {
						if (eachFeatureRelation[eachIndex] == eachVariable) {
							dependentVariableIndex = eachIndex;
						}
					}
					for (int eachLag = 0; eachLag < eachFeatureRelation.length; eachLag++) {
						newLags[eachLag] = lags[eachFeatureRelation[eachLag]];
						if (newLags[eachLag] > maxOfLags) {
							maxOfLags = newLags[eachLag];
						}
						sumOfLags = sumOfLags + newLags[eachLag];
					}

					// The target starts at the largest lag, so target t lines up with regressor
					// record t.
					dependentVariableCopy = Arrays.copyOfRange(reducedSeries[dependentVariableIndex], maxOfLags, finalDimension);

					varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(newLags)
							.setEachFeatureRelationIndices(eachFeatureRelation).setSumOfLags(sumOfLags)
							.setMaxOfLags(maxOfLags);
				} else {

					newLags = lags;
					reducedSeries = series;
					sumOfLags = sumOfLagsCopy;
					maxOfLags = maxOfLagsCopy;
					dependentVariableCopy = Arrays.copyOfRange(series[eachVariable], maxOfLags, finalDimension);
					varLags[eachVariable] = new VariableLags().setVariableIndex(eachVariable).setLags(lags)
							.setEachFeatureRelationIndices(eachFeatureRelation).setSumOfLags(sumOfLagsCopy)
							.setMaxOfLags(maxOfLagsCopy);
				}

				// Each variable has n minus its own largest lag records, so residual counts can
				// differ between variables.
				pairs = finalDimension - maxOfLags;
				double[][] independentMatrix = new double[pairs][];

				double[][] transposedReducedSeries;
				transposedReducedSeries = MatrixUtils.createRealMatrix(reducedSeries).transpose().getData();
				independentMatrix = independentMatrix(transposedReducedSeries, newLags, sumOfLags, maxOfLags, false);

				try {
					regressionFits[eachVariable] = new FitRegressionModel().fit(dependentVariableCopy, independentMatrix,
							regressionModels, null, true, false);
				} catch (MLException singularMatrixException) {
					// The noise matrix matches the regressor shape and is added only for this
					// retry; the first fit's exception is not rethrown.
					double[][] errorMatrix = TimeSeriesUtils.getRandomErrorMatrix(independentMatrix.length,
							independentMatrix[0].length);
					regressionFits[eachVariable] = new FitRegressionModel().fit(dependentVariableCopy,
							MatrixUtils.createRealMatrix(independentMatrix).add(MatrixUtils.createRealMatrix(errorMatrix))
									.getData(),
							regressionModels, null, true, false);
				}
			}

		} catch (MLException singularMatrixException) {
			// Clearing the multivariate flag here lets callers fall back to univariate forecasts
			// when a fit still fails.
			if (parameters.isAllowUnivariateModel()) {
				parameters.setMultivariate(false);
			}
			regressionFits = null;
		}

		return regressionFits;
	}

	/**
	 * Builds the lagged regressor matrix from rows of instants by series, one record per instant
	 * from maxOfLags on. Column 0 contributes its previous lags[0] values; each other column j
	 * contributes lags[j] previous values, or with present values lags[j] + 1 values counting down
	 * from instant t. With lags [2,1], record t is [x0(t-1), x0(t-2), x1(t-1)], or [x0(t-1),
	 * x0(t-2), x1(t), x1(t-1)] with present values included.
	 */
	private static double[][] independentMatrix(double[][] data, int[] lags, int sumOfLags, int maxOfLags,
			boolean isIncludePresentValue) throws MLException {

		int population = data.length;
		int columns;
		if (isIncludePresentValue) {
			// Including present values adds one column for every series after the first, so the
			// width is sumOfLags + k - 1.
			columns = sumOfLags + lags.length - 1;
		} else {
			columns = sumOfLags;
		}
		// Every lag must be at most maxOfLags so the earliest record reads no row below 0.
		int records = population - maxOfLags;
		int targetLag = lags[0];
		int[] featureLags = new int[lags.length - 1];
		System.arraycopy(lags, 1, featureLags, 0, lags.length - 1);

		double[][] matrix = new double[records][columns];
		double[] record = null;

		// The record for instant t goes to matrix row t - maxOfLags, so the first record covers
		// the first instant with a full lag window.
		for (int eachRecord = maxOfLags; eachRecord < population; eachRecord++) {
			record = new double[columns];
			// include for target column
			for (int eachTargetLag = 0; eachTargetLag < targetLag; eachTargetLag++) {
				record[eachTargetLag] = data[eachRecord - eachTargetLag - 1][0];
			}
			int carryLag = targetLag;
			// The inclusive loop starts at lag 0, which is why present values add one column per
			// series after the first.
			if (isIncludePresentValue) {

				for (int feature = 0; feature < featureLags.length; feature++) {
					int eachFeatureLag = 0;
					while (eachFeatureLag <= featureLags[feature]) {
						record[carryLag] = data[eachRecord - eachFeatureLag][feature + 1];
						++eachFeatureLag;
						++carryLag;
					}
				}
			} else {
				for (int feature = 0; feature < featureLags.length; feature++) {

					int eachFeatureLag = 0;
					while (eachFeatureLag < featureLags[feature]) {
						record[carryLag] = data[eachRecord - eachFeatureLag - 1][feature + 1];
						++eachFeatureLag;
						++carryLag;
					}
				}

			}
			matrix[eachRecord - maxOfLags] = record;
		}
		
		return matrix;
	}

	/**
	 * Fits the VarX target regression: series[0] from maxOfLags on against regressors with present
	 * values. A singular fit is retried with added noise, and a second failure returns null,
	 * clearing the multivariate flag when univariate models are allowed.
	 */
	private QueryResult fitRegressionModelForVarX(double[][] series, ForecastParameters parameters, int[] lags,
			int sumOfLags, int maxOfLags) {

		QueryResult regressionFit = null;

		try {
			int finalDimension = series[0].length;
			int pairs = finalDimension - maxOfLags;
			double[][] independentMatrix = new double[pairs][];
			double[][] transposedReducedSeries;
			transposedReducedSeries = MatrixUtils.createRealMatrix(series).transpose().getData();
			independentMatrix = independentMatrix(transposedReducedSeries, lags, sumOfLags, maxOfLags, true);
			LinkedHashSet<OLSRegressionParameters.RegressionModel> regressionModels = new LinkedHashSet<>();
			regressionModels.add(OLSRegressionParameters.RegressionModel.LINEAR);

			double[] dependentVariableCopy = Arrays.copyOfRange(series[0], maxOfLags, finalDimension);

			try {
				regressionFit = new FitRegressionModel().fit(dependentVariableCopy, independentMatrix,
						regressionModels, null, true, false);
			} catch (MLException singularMatrixException) {
				double[][] errorMatrix = TimeSeriesUtils.getRandomErrorMatrix(independentMatrix.length,
						independentMatrix[0].length);
				regressionFit = new FitRegressionModel()
						.fit(dependentVariableCopy,
								MatrixUtils.createRealMatrix(independentMatrix)
										.add(MatrixUtils.createRealMatrix(errorMatrix)).getData(),
								regressionModels, null, true, false);
			}

		} catch (MLException singularMatrixException) {
			if (parameters.isAllowUnivariateModel()) {
				parameters.setMultivariate(false);
			}

			regressionFit = null;
		}

		return regressionFit;
	}

	/**
	 * Base bound (n / (k + 1)) - 1 with integer division, so 100 points and 3 series give 24. With
	 * the matrix bound, when k * p * (n - p) reaches ForecastParameters.REAL_MATRIX_UPPER_BOUND, p
	 * is replaced by the smaller root of p^2 - n p + bound / k = 0, the lag at which that product
	 * first reaches the bound, truncated to an int; with no positive discriminant the result is 0.
	 */
	public int getMaxLag(int observations, int attributes, boolean isIncludeRealMatrixUpperBound) {

		int maxLag = (observations / (attributes + 1)) - 1;

		if (isIncludeRealMatrixUpperBound) {
			double root2 = 0;
			if ((attributes * maxLag * (observations - maxLag)) >= ForecastParameters.REAL_MATRIX_UPPER_BOUND) {
				double a = 1, b = -observations, c = ForecastParameters.REAL_MATRIX_UPPER_BOUND / attributes;
				double determinant = (b * b) - (4 * a * c);
				if (determinant > 0) {
					root2 = (-b - Math.sqrt(determinant)) / (2 * a);
				}

				maxLag = (int) root2;
			}
		}

		return maxLag;

	}

	/**
	 * Gives each series a seasonal lag from its Fourier analysis, and 0 when it is not seasonal. A
	 * period above maxLag or MAXIMUM_SEASONALITY_THRESHOLD is replaced by the first profile period
	 * below maxLag and within the threshold, or 0 when none qualifies. A maxLag of 1 forces lag 1
	 * and a smaller maxLag forces 0. The frequency field keeps the unreplaced fundamental period.
	 */
	public int[] getLag(double[][] series, int maxLag) throws MLException {

		frequency = new int[series.length];
		int[] freq = new int[series.length];
		int eachFrequency;
		for (int eachSeries = 0; eachSeries < series.length; eachSeries++) {
			FourierTransform fft = new FourierTransform(series[eachSeries], false);

			if (fft.isSeasonal()) {
				eachFrequency = fft.getFundamentalFrequency();
				frequency[eachSeries] = eachFrequency;
				if (eachFrequency > maxLag || eachFrequency > MAXIMUM_SEASONALITY_THRESHOLD) {
					if (maxLag > 1) {
						for (int eachFreq : fft.getSeasonalityProfile()) {
							if (eachFreq < maxLag && eachFreq <= MAXIMUM_SEASONALITY_THRESHOLD) {
								eachFrequency = eachFreq;
								break;
							}
							eachFrequency = 0;
						}
					} else if (maxLag == 1) {
						eachFrequency = 1;
					} else {
						eachFrequency = 0;
					}
				}
				freq[eachSeries] = eachFrequency;
			}

		}

		return freq;
	}

	/**
	 * Uses the AR order from each series' autocorrelation analysis as its lag. Orders above maxLag
	 * become 0, which forecast treats as a signal to search lags by AIC.
	 */
	public int[] getARLag(double[][] series, int maxLag) throws MLException {
		int lags[] = new int[series.length];
		int optimalOrderForAR;
		int eachSeries = 0;
		AutoCorrelationAnalysis populatePlots;
		while (eachSeries < series.length) {

			// Compute ACF and PACF use the same for MA and AR
			populatePlots = new AutoCorrelationAnalysis();
			populatePlots.populateAutoCorrelationAndCovariancePlots(series[eachSeries]);

			// Identify autoregressive order
			populatePlots.optimizeOrdersForARandMA(series[eachSeries]);
			optimalOrderForAR = populatePlots.getOptimalOrderForAutoRegression();
			lags[eachSeries] = (optimalOrderForAR > maxLag) ? 0 : optimalOrderForAR;
			eachSeries++;
		}

		return lags;
	}

	/**
	 * Parses rows without a timestamp column into one array per column. Rows with a different
	 * field count than the first row, or empty cells, give NaN, unlike the null used for target
	 * values.
	 */
	private double[][] dataframeConverter(ArrayList<String> data) {
		int instants = data.size();
		int columnsToForecast = data.get(0).split(",").length;
		double[][] dataColumns = new double[columnsToForecast][instants];
		String[] eachDataPoint = null;

		ArrayList<ArrayList<Double>> separateColumns = new ArrayList<ArrayList<Double>>();

		for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
			separateColumns.add(new ArrayList<Double>());
		}

		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = data.get(eachInstant).split(",");
			for (int eachColumn = 0; eachColumn < columnsToForecast; eachColumn++) {
				if (eachDataPoint.length == columnsToForecast && Utils.hasValue(eachDataPoint[eachColumn])) {
					dataColumns[eachColumn][eachInstant] = Double.parseDouble(eachDataPoint[eachColumn]);
				} else {
					dataColumns[eachColumn][eachInstant] = Double.NaN;
				}
			}
		}
		return dataColumns;
	}

	/**
	 * Copies the matrix without the listed rows, keeping the rest in order: removing [1] from rows
	 * 0 to 3 leaves rows 0, 2 and 3. Row width is taken from the first row.
	 */
	private double[][] removeRows(double[][] matrix, List<Integer> removableindices) {
		final int nRows = matrix.length;
		final int nCols = matrix[0].length;
		int upperLimit = nRows;

		int[] rowIndices = new int[upperLimit - removableindices.size()];
		int eachRetainedIndex = 0;
		for (int eachIndex = 0; eachIndex < upperLimit; eachIndex++) {
			if (!removableindices.contains(eachIndex)) {
				rowIndices[eachRetainedIndex++] = eachIndex;
			}
		}

		int[] columnIndices = new int[nCols];
		Arrays.setAll(columnIndices, index -> index);

		final int nRowIndices = rowIndices.length;
		final int nColumnIndices = columnIndices.length;

		double[][] subMatrix = new double[nRowIndices][nColumnIndices];

		for (int eachRow = 0; eachRow < nRowIndices; eachRow++) {
			for (int eachColumn = 0; eachColumn < nColumnIndices; eachColumn++) {
				subMatrix[eachRow][eachColumn] = matrix[rowIndices[eachRow]][columnIndices[eachColumn]];
			}
		}

		return subMatrix;
	}

	/**
	 * Picks a fallback maximum lag by trying ForecastParameters.MIN_SEASONAL_LAG, then
	 * ForecastParameters.MIN_LAG, then 1. For a lag L, bound / (k * L) + L is the train length at
	 * which the k * L * (length - L) regression matrix reaches
	 * ForecastParameters.REAL_MATRIX_UPPER_BOUND. A lag is accepted when that length fits the
	 * bound, is shorter than the series and is above the lower-bound fraction of it; when no tier
	 * is accepted the incoming value is returned, except that 0 becomes 1.
	 */
	private int minMaxLag(int maxLag, int attributes, int sizeOfRefinedSeries) {
		final int minLag = ForecastParameters.MIN_LAG;
		final int minSeasonalLag = ForecastParameters.MIN_SEASONAL_LAG;
		final int realMatrixUpperBound = ForecastParameters.REAL_MATRIX_UPPER_BOUND;
		int trainSplit = (realMatrixUpperBound / (attributes * minSeasonalLag)) + minSeasonalLag;

		// The seasonal tier also accepts a train length above
		// ForecastParameters.TRAIN_SPLIT_MINIMUM in place of the fraction test, and requires the
		// length to exceed k * MIN_SEASONAL_LAG.
		if ((((trainSplit - minSeasonalLag) * attributes * minSeasonalLag) <= realMatrixUpperBound)
				&& (trainSplit < sizeOfRefinedSeries) && (trainSplit > (attributes * minSeasonalLag))
				&& ((trainSplit > (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND)) || (trainSplit > ForecastParameters.TRAIN_SPLIT_MINIMUM))) {
			maxLag = minSeasonalLag;
		} else if (trainSplit > sizeOfRefinedSeries || trainSplit > (attributes * minSeasonalLag)
				|| trainSplit < (attributes * minSeasonalLag)) {
			trainSplit = (realMatrixUpperBound / (attributes * minLag)) + minLag;
			if ((((trainSplit - minLag) * attributes * minLag) <= realMatrixUpperBound)
					&& (trainSplit < sizeOfRefinedSeries) && (trainSplit > (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND))) {
				maxLag = minLag;
			} else {
				// The lag-1 tier is tried only when the MIN_LAG train length falls below the
				// lower-bound fraction of the series.
				if ((trainSplit < (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND))) {
					trainSplit = (realMatrixUpperBound / (attributes)) + 1;
					if ((((trainSplit - 1) * (attributes)) <= realMatrixUpperBound) && (trainSplit < sizeOfRefinedSeries)
							&& (trainSplit > (sizeOfRefinedSeries * ForecastParameters.TRAIN_SPLIT_LOWER_BOUND))) {
						maxLag = 1;
					}
				}
			}
		}

		return (maxLag == 0) ? 1 : maxLag;
	}

	/**
	 * Rebuilds a matrix with rows at the given indices filled with their recorded means and the
	 * other rows taken from the input in order. Inserting index 1 with mean 5 into rows [A, B]
	 * gives [A, 5 5 5..., B]; the indices must be positions in the enlarged matrix, and the kept
	 * rows are the input's arrays, not copies.
	 */
	private double[][] addZeroVarianceNaiveForecast(ArrayList<Integer> zeroVarianceIndices,
			ArrayList<Double> zeroVarianceMean, double[][] finalPrediction) {

		int finalPredictionLength = finalPrediction.length;
		int instants = finalPrediction[0].length;
		double[][] detrendedZeroVariancePredictions = new double[finalPredictionLength + zeroVarianceIndices.size()][instants];
		int index = 0;
		for (int eachSeries : zeroVarianceIndices) {
			Arrays.fill(detrendedZeroVariancePredictions[eachSeries], zeroVarianceMean.get(index));
			++index;
		}
		int finalPredictionIndex = 0;
		for (int eachSeries = 0; eachSeries < detrendedZeroVariancePredictions.length; eachSeries++) {
			if (!zeroVarianceIndices.contains(eachSeries)) {
				detrendedZeroVariancePredictions[eachSeries] = finalPrediction[finalPredictionIndex];
				++finalPredictionIndex;
			}
		}

		return detrendedZeroVariancePredictions;
	}

	/**
	 * Appends one row without copying: existing rows and the new array are shared with the caller,
	 * so writing to the new array later changes the matrix.
	 */
	private double[][] addRow(double[][] inputMatrix, double[] forecast) {
		double[][] matrix = new double[inputMatrix.length + 1][];
		for (int eachInputMatrixRow = 0; eachInputMatrixRow < inputMatrix.length; eachInputMatrixRow++) {
			matrix[eachInputMatrixRow] = inputMatrix[eachInputMatrixRow];
		}
		matrix[inputMatrix.length] = forecast;
		return matrix;
	}

	/**
	 * Widens the lag array to match the reinserted rows, with 0 at each inserted position: [2,3]
	 * with inserted index 1 gives [2,0,3].
	 */
	private int[] addElements(int[] oldLags, ArrayList<Integer> zeroVarianceIndices) {
		int newLagLength = oldLags.length + zeroVarianceIndices.size();
		int[] newLag = new int[newLagLength];
		int index = 0;
		for (int eachLag = 0; eachLag < newLagLength; eachLag++) {
			if (zeroVarianceIndices.contains(eachLag)) {
				newLag[eachLag] = 0;
			} else {
				newLag[eachLag] = oldLags[index];
				++index;
			}
		}
		return newLag;
	}

	/**
	 * Renumbers the relation map after rows are removed: removed keys are dropped, removed indices
	 * leave each relation, and remaining keys and members shift down by the number of removed
	 * indices below them. Removing index 1 from {0:[0,2], 2:[2,0,1]} gives {0:[0,1], 1:[1,0]}.
	 */
	private HashMap<Integer, int[]> variableRelationHashMapIndexChange(
			HashMap<Integer, int[]> multivariateVariableRelationHashMap, ArrayList<Integer> zeroVarianceIndices) {
		HashMap<Integer, int[]> variableRelationHashMapNew = new HashMap<>();
		for (Map.Entry<Integer, int[]> eachVariable : multivariateVariableRelationHashMap.entrySet()) {
			if (zeroVarianceIndices.contains(eachVariable.getKey())) {
				continue;
			} else {
				Integer eachKey = eachVariable.getKey();
				int[] eachArray = removeElement(eachVariable.getValue(), zeroVarianceIndices, eachKey);
				for (int eachZeroVarianceIndex : zeroVarianceIndices) {
					if (eachVariable.getKey() > eachZeroVarianceIndex) {
						eachKey--;
					}
				}
				variableRelationHashMapNew.put(eachKey, eachArray);
			}
		}

		return variableRelationHashMapNew;

	}

	/**
	 * Removes every occurrence of each removed index, then lowers each remaining index once for
	 * every removed index below it, so [2,0,1] with removed [1] becomes [1,0].
	 */
	private int[] removeElement(int[] value, ArrayList<Integer> zeroVarianceIndices, int eachKey) {
		ArrayList<Integer> eachArray = IntStream.of(value).boxed().collect(Collectors.toCollection(ArrayList::new));
		eachArray.removeAll(zeroVarianceIndices); // the dropped series leave the relation, the variable itself stays
		int[] newArray = eachArray.stream().mapToInt(Integer::intValue).toArray();
		// shift the remaining indices down past the removed rows
		for (int index = 0; index < newArray.length; index++) {
			int originalIndex = newArray[index];
			for (int eachZeroVarianceIndex : zeroVarianceIndices) {

				if (originalIndex > eachZeroVarianceIndex) {

					newArray[index]--;
				}
			}
		}
		return newArray;
	}

	/**
	 * Element-wise ground minus estimates over the ground's length; the estimates must be at least
	 * that long, and extra estimates are ignored, as with the n + h final prediction compared
	 * against n original values.
	 */
	private double[] residual(double[] ground, double[] estimates) {
		int residualLength = ground.length;
		double[] residuals = new double[residualLength];
		for (int eachResidualRow = 0; eachResidualRow < residualLength; eachResidualRow++) {
			residuals[eachResidualRow] = ground[eachResidualRow] - estimates[eachResidualRow];
		}
		return residuals;
	}
}
