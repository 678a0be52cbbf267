/*
 * Holds the settings for a time-series forecasting algorithm: flags, sizes, bounds, seasonal
 * frequencies and per-column model choices. They can be filled through fluent setters that return
 * this, or from a JSON object whose keys the superclass's setCustomAlgorithmParamValues dispatches
 * through PARAMS_SETTER_MAP, whose lambdas parse each string value and call the matching setter.
 * Per-column model settings stay as raw JSON in configurations until populateConfigurations runs;
 * that call needs forecastModels set first and rebuilds the STL, ETS, ARIMA and regression arrays
 * so that each has one slot per column. toJSON writes most fields back out, many as strings.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain mutable holder: nothing is synchronized, and every fluent setter returns this so calls can
 * be chained.
 */
public class ForecastParameters extends AlgorithmParameters implements Cloneable
    {
    protected static final ForecastModel DEFAULT_MODEL_COMBO = ForecastModel.BLEND_1;
    /**
     * Sentinel for no forecast length set; setForecast rejects values of zero or less, so -1 can
     * only come from this default.
     */
    protected static final int DEFAULT_FORECAST_VALUE = -1;
    public static final int MIN_FREQUENCY_TO_BE_DETECTED = 7;
    public static final int MIN_FREQUENCY_ACCEPTED = 2;
    /**
     * Derived from the detection frequency, so it also equals 7; MIN_SEASONAL_LAG below follows
     * the same constant.
     */
    public static final int MIN_LEARNING_SIZE = MIN_FREQUENCY_TO_BE_DETECTED;
    public static final int LOW_DATA_DIMENSION = 18;
    public static final int REAL_MATRIX_UPPER_BOUND = 4096;
    public static final int MIN_SEASONAL_LAG = MIN_FREQUENCY_TO_BE_DETECTED;
    /**
     * One above the smallest accepted frequency: 2 + 1 = 3.
     */
    public static final int MIN_LAG = MIN_FREQUENCY_ACCEPTED + 1;
    public static final int TRAIN_SPLIT_MINIMUM = 100;
    public static final int TRAIN_DATA_WINDOW = 92;
    public static final double TRAIN_SPLIT_LOWER_BOUND = 0.4d;
    public static final double UPPER_BOUND_TOLERANCE = 0.75d;
    public static final double LOWER_BOUND_TOLERANCE = 1.25d;
    public static final double ANOMALY_THRESHOLD = 70.0d;
    public static final double LEVEL_SHIFT_SEASONALITY_THRESHOLD = 0.525d;
    public static final double FLUCTUATE_FORECAST_SD_THRESHOLD = 0.6d;
    /**
     * Public and mutable, so callers can change it directly; the setter below swaps a null
     * argument for an empty map.
     */
    public HashMap<Integer, int[]> multivariateVariableRelationHashMap = new HashMap<Integer, int[]>();
    private boolean interdependent = false;
    private boolean isCount = false;
    private boolean isPercentage = false;
    private boolean reportAsInteger = false;
    private boolean suppressNegatives = false;
    private boolean retain = true;
    private boolean trendDifferencing = true;
    private boolean allowUnivariateModel = true;
    /**
     * PARAMS_SETTER_MAP has no entry for this flag, so JSON input cannot change it; it starts true
     * and only setMultivariate changes it.
     */
    private boolean isMultivariate = true;
    private boolean anomalyProfile = false;
    private boolean populateConfigurations = false;
    private boolean smoothenAnomalies = true;
    /**
     * Has only protected accessors and no map entry, so only this class, its package or subclasses
     * can set it.
     */
    private boolean preChecked = false;
    private boolean allowUnlimitedForecast = false;
    private boolean reTrain = false;
    private boolean calculateFEVD = false;
    private boolean detectLevelShift = false;
    private boolean fluctuateForecast = false;
    private boolean allowAlternateModel = true;
    private boolean anomalyProfileOnTrain = false;
    private int forecast = DEFAULT_FORECAST_VALUE;
    /**
     * Must stay positive; setWindow rejects zero and negative values.
     */
    private int window = 1000;
    /**
     * Zero is allowed here; setModelCheck only rejects negative values.
     */
    private int modelCheck = 7;
    /**
     * Has no JSON key and no validation; setTrainSplit stores any int.
     */
    private int trainSplit = 0;
    private int column = 0;
    private double stdevCutOff = 1.0;
    /**
     * optimalLag and maxLag stay null until set; their setters accept only values greater than 0.
     */
    private Integer optimalLag = null;
    private Integer maxLag = null;
    private Double upperBound = null;
    private Double lowerBound = null;
    private Long interval = null;
    private boolean[] validateFrequencies = null;
    /**
     * Entries filled from JSON hold -1 where the input string was empty, so readers must handle
     * that value as well as valid frequencies of at least 2.
     */
    private int[] frequencies = null;
    private ForecastModel[] forecastModels = null;
    private STLModel[] stlModels = null;
    private ETSParameters[] etsParameters = null;
    private ARIMAParameters[] arimaParameters = null;
    private OLSRegressionParameters[] regressionParameters = null;
    /**
     * Each entry is expected to be a string that itself parses as a JSON object of per-column
     * settings; populateConfigurations does that parsing.
     */
    private JSONArray configurations = null;
    private List<String> anomalyReplacedQueryPoints = null;
    private String holidays = null;
    private String businessHours = null;
    private ZoneId zoneId = null;
    /**
     * Maps each accepted JSON key to a lambda that casts the target to ForecastParameters, parses
     * the string value and calls the matching setter.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static
        {
        // The lambdas call setters that throw MLException, so the project's BiConsumer must let
        // its accept method throw it; parse failures also surface as NumberFormatException,
        // JSONException or IllegalArgumentException from valueOf.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(28);
        tempReferenceMap.put("interdependent", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setInterdependent(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setRetain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("trendDifferencing", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setTrendDifferencing(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("allowUnivariateModel", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAllowUnivariateModel(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("anomalyProfile", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAnomalyProfile(Boolean.parseBoolean(paramValue)));
        // The JSON key here is the singular "populateConfiguration", while toJSON writes
        // "populateConfigurations".
        tempReferenceMap.put("populateConfiguration", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setPopulateConfigurations(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("smoothenAnomalies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSmoothenAnomalies(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("forecast", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setForecast(Integer.parseInt(paramValue)));
        tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("modelCheck", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setModelCheck(Integer.parseInt(paramValue)));
        tempReferenceMap.put("stdevCutOff", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setStdevCutOff(Double.parseDouble(paramValue)));
        tempReferenceMap.put("optimalLag", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setOptimalLag(Integer.parseInt(paramValue)));
        tempReferenceMap.put("maxLag", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setMaxLag(Integer.parseInt(paramValue)));
        tempReferenceMap.put("upperBound", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setUpperBound(Double.parseDouble(paramValue)));
        tempReferenceMap.put("lowerBound", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setLowerBound(Double.parseDouble(paramValue)));
        tempReferenceMap.put("interval", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setInterval(Long.parseLong(paramValue)));
        // The value must be a JSON array text; each element is read as a string and parsed as a
        // boolean.
        tempReferenceMap.put("validateFrequencies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setValidateFrequencies(new JSONArray(paramValue)));
        tempReferenceMap.put("frequencies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setFrequencies(new JSONArray(paramValue)));
        tempReferenceMap.put("forecastModels", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setForecastModels(new JSONArray(paramValue)));
        // Unlike forecastModels, this value is a plain comma-separated string, not a JSON array.
        tempReferenceMap.put("stlModels", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSTLModels(paramValue));
        tempReferenceMap.put("configurations", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setConfigurations(new JSONArray(paramValue)));
        tempReferenceMap.put("holidays", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setHolidays(paramValue));
        tempReferenceMap.put("businessHours", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setBusinessHours(paramValue));
        // ZoneId.of throws DateTimeException for an unknown or malformed zone text.
        tempReferenceMap.put("zoneId", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setZoneId(ZoneId.of(paramValue)));
        tempReferenceMap.put("reTrain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setReTrain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("anomalyProfileOnTrain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAnomalyProfileOnTrain(Boolean.parseBoolean(paramValue)));
        // Wrapped so that neither the setters nor the key set returned by getParametersName can be
        // changed after class load.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
        }
    /**
     * Leaves every field at its declared default.
     */
    public ForecastParameters() {}
    public ForecastParameters(JSONObject algorithmParamsJson) throws MLException
        {
        // Each key found in the JSON is applied through PARAMS_SETTER_MAP; any validation failure
        // in a setter propagates as MLException.
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
        }
    /**
     * Turns the raw configurations array into typed per-column settings. The number of
     * configuration entries must equal columnsToForecast and the length of forecastModels. Entry i
     * is interpreted according to forecastModels[i]. For example, forecastModels [STL_MODELS,
     * ARIMA_MODELS] with two entries fills stlModels[0] and arimaParameters[1] and leaves the
     * other slots null.
     */
    protected void populateConfigurations(int columnsToForecast) throws MLException
        {
        // With no configurations, the call does nothing and any arrays set earlier are kept.
        if(configurations == null)
            {
            return;
            }
        if(configurations.length() != columnsToForecast)
            {
            throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - Configurations and columns to be forecasted ! ", null);
            }
        // Without model types, the configuration entries cannot be interpreted, so this is
        // rejected as a bad request.
        if(forecastModels == null)
            {
            throw new MLException(StatusCode.BAD_REQUEST, " forecastModels are mandatory when configurations are specified ! ", null);
            }
        if(forecastModels.length != configurations.length())
            {
            throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch - ForecastModels and Configurations ! ", null);
            }
        // All four arrays are replaced, so values set earlier through setSTLModels or the
        // stlModels key are discarded here, even for columns that are not STL.
        this.stlModels = new STLModel[columnsToForecast];
        this.etsParameters = new ETSParameters[columnsToForecast];
        this.arimaParameters = new ARIMAParameters[columnsToForecast];
        this.regressionParameters = new OLSRegressionParameters[columnsToForecast];
        JSONObject eachConfigurations = null;
        for(int eachModelIndex = 0; eachModelIndex < columnsToForecast; eachModelIndex++)
            {
            // getString requires each entry to be a JSON string, so an embedded object must arrive
            // as escaped text such as "{\"STL_MODEL\":\"ADDITIVE\"}".
            eachConfigurations = new JSONObject(configurations.getString(eachModelIndex));
            // Each case ends with continue, which moves to the next column; no case falls through
            // into another.
            switch (this.forecastModels[eachModelIndex])
                {
                case STL_MODELS:
                    // If the key is absent, the slot stays null and no STL model is recorded for
                    // that column.
                    if(eachConfigurations.has("STL_MODEL"))
                        {
                        this.stlModels[eachModelIndex] = STLModel.valueOf(eachConfigurations.getString("STL_MODEL"));
                        }
                    continue;
                case ETS_MODELS:
                    // Each coefficient must be a JSON string holding a decimal, for example "0.3",
                    // because it is read with getString and then Double.parseDouble.
                    ETSParameters eachEtsParameters = new ETSParameters();
                    if(eachConfigurations.has("LEVEL_SMOOTHING_COEFFICIENT"))
                        {
                        eachEtsParameters.setLevelSmoothingCoefficient( Double.parseDouble(eachConfigurations.getString("LEVEL_SMOOTHING_COEFFICIENT")) );
                        }
                    if(eachConfigurations.has("TREND_SMOOTHING_COEFFICIENT"))
                        {
                        eachEtsParameters.setTrendSmoothingCoefficient( Double.parseDouble(eachConfigurations.getString("TREND_SMOOTHING_COEFFICIENT")) );
                        }
                    if(eachConfigurations.has("SEASONAL_SMOOTHING_COEFFICIENT"))
                        {
                        eachEtsParameters.setSeasonalSmoothingCoefficient( Double.parseDouble(eachConfigurations.getString("SEASONAL_SMOOTHING_COEFFICIENT")) );
                        }
                    if(eachConfigurations.has("DAMPENING_COEFFICIENT"))
                        {
                        eachEtsParameters.setDampeningCoefficient( Double.parseDouble(eachConfigurations.getString("DAMPENING_COEFFICIENT")) );
                        }
                    if(eachConfigurations.has("ETS_MODELS"))
                        {
                        // The list is split on commas without trimming, so a space after a comma
                        // makes ETSModel.valueOf throw IllegalArgumentException.
                        String[] etsModelsStrings = eachConfigurations.getString("ETS_MODELS").split(",");
                        int modelsCount = etsModelsStrings.length;
                        ETSParameters.ETSModel[] etsModels = new ETSParameters.ETSModel[modelsCount];
                        for(int eachIndex = 0; eachIndex < etsModels.length; eachIndex++)
                            {
                            etsModels[eachIndex] = ETSParameters.ETSModel.valueOf(etsModelsStrings[eachIndex]);
                            }
                        eachEtsParameters.setModels(etsModels);
                        }
                    this.etsParameters[eachModelIndex] = eachEtsParameters;
                    continue;
                case ARIMA_MODELS:
                    // Builds up to two control sets: the exact orders, then the MAX_ orders. Each
                    // set is attached only if at least one of its three keys is present.
                    ARIMAParameters eachArimaParameters = new ARIMAParameters();
                    ARIMAControls eachArimaControls = new ARIMAControls();
                    boolean setFlag = false;
                    if(eachConfigurations.has("ORDER_FOR_DIFFERENCING"))
                        {
                        eachArimaControls.setOrderForDifferencing( Integer.parseInt(eachConfigurations.getString("ORDER_FOR_DIFFERENCING")) );
                        setFlag = true;
                        }
                    if(eachConfigurations.has("ORDER_FOR_AUTOREGRESSION"))
                        {
                        eachArimaControls.setOrderForAutoRegression( Integer.parseInt(eachConfigurations.getString("ORDER_FOR_AUTOREGRESSION")) );
                        setFlag = true;
                        }
                    if(eachConfigurations.has("ORDER_FOR_MOVING_AVERAGE"))
                        {
                        eachArimaControls.setOrderForMovingAverage( Integer.parseInt(eachConfigurations.getString("ORDER_FOR_MOVING_AVERAGE")) );
                        setFlag = true;
                        }
                    if(setFlag)
                        {
                        eachArimaParameters.setSimpleARIMAControls(eachArimaControls);
                        }
                    // A fresh controls object keeps the maximum orders from overwriting the exact
                    // orders already attached above.
                    eachArimaControls = new ARIMAControls();
                    setFlag = false;
                    if(eachConfigurations.has("MAX_ORDER_FOR_DIFFERENCING"))
                        {
                        eachArimaControls.setOrderForDifferencing( Integer.parseInt(eachConfigurations.getString("MAX_ORDER_FOR_DIFFERENCING")) );
                        setFlag = true;
                        }
                    if(eachConfigurations.has("MAX_ORDER_FOR_AUTOREGRESSION"))
                        {
                        eachArimaControls.setOrderForAutoRegression( Integer.parseInt(eachConfigurations.getString("MAX_ORDER_FOR_AUTOREGRESSION")) );
                        setFlag = true;
                        }
                    if(eachConfigurations.has("MAX_ORDER_FOR_MOVING_AVERAGE"))
                        {
                        eachArimaControls.setOrderForMovingAverage( Integer.parseInt(eachConfigurations.getString("MAX_ORDER_FOR_MOVING_AVERAGE")) );
                        setFlag = true;
                        }
                    if(setFlag)
                        {
                        eachArimaParameters.setMaxSimpleARIMAControls(eachArimaControls);
                        }
                    // USE_CONSTANT and USE_LOG are independent of both control sets;
                    // Boolean.parseBoolean treats any text except "true", in any case, as false.
                    if(eachConfigurations.has("USE_CONSTANT"))
                        {
                        eachArimaParameters.setUseConstant( Boolean.parseBoolean(eachConfigurations.getString("USE_CONSTANT")) );
                        }
                    if(eachConfigurations.has("USE_LOG"))
                        {
                        eachArimaParameters.setUseLog( Boolean.parseBoolean(eachConfigurations.getString("USE_LOG")) );
                        }
                    this.arimaParameters[eachModelIndex] = eachArimaParameters;
                    continue;
                case REGRESSION_MODELS:
                    OLSRegressionParameters eachRegressionParameters = new OLSRegressionParameters();
                    if(eachConfigurations.has("IS_NO_INTERCEPT"))
                        {
                        eachRegressionParameters.setNoIntercept( Boolean.parseBoolean(eachConfigurations.getString("IS_NO_INTERCEPT")) );
                        }
                    if(eachConfigurations.has("DEGREE"))
                        {
                        eachRegressionParameters.setDegree( Integer.parseInt(eachConfigurations.getString("DEGREE")) );
                        }
                    if(eachConfigurations.has("REGRESSION_MODELS"))
                        {
                        String[] eachRModelsStrings = eachConfigurations.getString("REGRESSION_MODELS").split(",");
                        // A LinkedHashSet keeps first-seen order and drops repeats, so "A,B,A"
                        // yields two models in the order A, B; as with ETS, no trimming is done.
                        LinkedHashSet<OLSRegressionParameters.RegressionModel> eachRModelsSet = new LinkedHashSet<OLSRegressionParameters.RegressionModel>();
                        for(String eachRModelString : eachRModelsStrings)
                            {
                            eachRModelsSet.add( OLSRegressionParameters.RegressionModel.valueOf(eachRModelString) );
                            }
                        eachRegressionParameters.setRegressionModels(eachRModelsSet);
                        }
                    this.regressionParameters[eachModelIndex] = eachRegressionParameters;
                    continue;
                // FREQUENCY_DOMAIN_MODEL, ENSEMBLE_MODEL, BLEND_1, BLEND_2 and
                // LEVEL_SHIFT_FORECAST_MODEL take no per-column settings, so all four array slots
                // stay null for those columns.
                default:
                    continue;
                }
            }
        }
    public boolean isInterdependent()
        {
        return interdependent;
        }
    public ForecastParameters setInterdependent(boolean interdependent)
        {
        this.interdependent = interdependent;
        return this;
        }
    public ForecastParameters setAsCount(boolean isCount)
        {
        this.isCount = isCount;
        return this;
        }
    public boolean isCount()
        {
        return isCount;
        }
    public ForecastParameters setAsPercentage(boolean isPercentage)
        {
        this.isPercentage = isPercentage;
        return this;
        }
    public boolean isPercentage()
        {
        return isPercentage;
        }
    public ForecastParameters setReportAsInteger(boolean reportAsInteger)
        {
        this.reportAsInteger = reportAsInteger;
        return this;
        }
    /**
     * Getter without an "is" prefix, unlike the other boolean getters.
     */
    public boolean reportAsInteger()
        {
        return reportAsInteger;
        }
    public ForecastParameters setSuppressNegatives(boolean suppressNegatives)
        {
        this.suppressNegatives = suppressNegatives;
        return this;
        }
    public boolean isSuppressNegatives()
        {
        return suppressNegatives;
        }
    public boolean isRetain()
        {
        return retain;
        }
    public ForecastParameters setRetain(boolean retain)
        {
        this.retain = retain;
        return this;
        }
    public boolean isTrendDifferencing()
        {
        return trendDifferencing;
        }
    public ForecastParameters setTrendDifferencing(boolean trendDifferencing)
        {
        this.trendDifferencing = trendDifferencing;
        return this;
        }
    public boolean isAllowUnivariateModel()
        {
        return allowUnivariateModel;
        }
    public ForecastParameters setAllowUnivariateModel(boolean allowUnivariateModel)
        {
        this.allowUnivariateModel = allowUnivariateModel;
        return this;
        }
    public boolean isMultivariate()
        {
        return isMultivariate;
        }
    public ForecastParameters setMultivariate(boolean isMultivariate)
        {
        this.isMultivariate = isMultivariate;
        return this;
        }
    public boolean isAnomalyProfile()
        {
        return anomalyProfile;
        }
    public ForecastParameters setAnomalyProfile(boolean anomalyProfile)
        {
        this.anomalyProfile = anomalyProfile;
        return this;
        }
    public boolean isPopulateConfigurations()
        {
        return populateConfigurations;
        }
    public ForecastParameters setPopulateConfigurations(boolean populateConfigurations)
        {
        this.populateConfigurations = populateConfigurations;
        return this;
        }
    public boolean isSmoothenAnomalies()
        {
        return smoothenAnomalies;
        }
    public ForecastParameters setSmoothenAnomalies(boolean smoothenAnomalies)
        {
        this.smoothenAnomalies = smoothenAnomalies;
        return this;
        }
    /**
     * Protected, so only this package and subclasses can read or set the pre-check state.
     */
    protected boolean isPreChecked()
        {
        return preChecked;
        }
    protected void setPreChecked(boolean preChecked)
        {
        this.preChecked = preChecked;
        }
    /**
     * Protected read access, although the setter is public.
     */
    protected boolean isUnlimitedForecastAllowed()
        {
        return allowUnlimitedForecast;
        }
    public ForecastParameters setAllowUnlimitedForecast(boolean allowUnlimitedForecast)
        {
        this.allowUnlimitedForecast = allowUnlimitedForecast;
        return this;
        }
    public int getForecast()
        {
        return forecast;
        }
    /**
     * Rejects 0 and negatives, so after a successful call forecast is at least 1 and no longer the
     * -1 default.
     */
    public ForecastParameters setForecast(int forecast) throws MLException
        {
        if(forecast <= 0)
            {
            throw new MLException(StatusCode.BAD_REQUEST, "4010, Forecast points cannot be less than or equal to zero !", null);
            }
        this.forecast = forecast;
        return this;
        }
    public int getWindow()
        {
        return window;
        }
    public ForecastParameters setWindow(int window) throws MLException
        {
        if(window <= 0)
            {
            throw new MLException(StatusCode.BAD_REQUEST, "4011, Window cannot be less than or equal to zero !", null);
            }
        this.window = window;
        return this;
        }
    public int getModelCheck()
        {
        return modelCheck;
        }
    public ForecastParameters setModelCheck(int modelCheck) throws MLException
        {
        if(modelCheck < 0)
            {
            throw new MLException(StatusCode.BAD_REQUEST, " modelCheck cannot be less than zero !", null);
            }
        this.modelCheck = modelCheck;
        return this;
        }
    public int getTrainSplit()
        {
        return trainSplit;
        }
    /**
     * Not chainable and not validated, unlike most setters here.
     */
    public void setTrainSplit(int trainSplit)
        {
        this.trainSplit = trainSplit;
        }
    protected int getColumn()
        {
        return column;
        }
    /**
     * Protected, so callers outside the package and hierarchy cannot choose the column.
     */
    protected ForecastParameters setColumn(int column)
        {
        this.column = column;
        return this;
        }
    public double getStdevCutOff()
        {
        return stdevCutOff;
        }
    /**
     * Zero is accepted; only values below 0.0 throw. The message text names
     * staticPercentageCutOff.
     */
    public ForecastParameters setStdevCutOff(double stdevCutOff) throws MLException
        {
        if(stdevCutOff < 0d)
            {
            throw new MLException(StatusCode.BAD_REQUEST, "4014, staticPercentageCutOff cannot be less than 0.0 !", null);
            }
        this.stdevCutOff = stdevCutOff;
        return this;
        }
    public Integer getOptimalLag()
        {
        return optimalLag;
        }
    /**
     * The Integer argument is unboxed by the comparison, so a null argument throws
     * NullPointerException rather than MLException.
     */
    public ForecastParameters setOptimalLag(Integer optimalLag) throws MLException
        {
        if(optimalLag > 0)
            {
            this.optimalLag = optimalLag;
            this.optimalLag = optimalLag;
            return this;
            }
        throw new MLException(StatusCode.BAD_REQUEST, "Value of OptimalLag should be greater than 0 !", null);
        }
    public Integer getmaxLag()
        {
        return maxLag;
        }
    /**
     * Same rule as setOptimalLag: the value must be positive and not null.
     */
    public ForecastParameters setMaxLag(Integer maxLag) throws MLException
        {
        if(maxLag > 0)
            {
            this.maxLag = maxLag;
            return this;
            }
        throw new MLException(StatusCode.BAD_REQUEST, "Value of MaxLag should be greater than 0 !", null);
        }
    public Double getUpperBound()
        {
        return upperBound;
        }
    /**
     * No check is made here, and no ordering against lowerBound is enforced; null clears the
     * bound.
     */
    public ForecastParameters setUpperBound(Double upperBound)
        {
        this.upperBound = upperBound;
        return this;
        }
    public Double getLowerBound()
        {
        return lowerBound;
        }
    public ForecastParameters setLowerBound(Double lowerBound)
        {
        this.lowerBound = lowerBound;
        return this;
        }
    public Long getInterval()
        {
        return interval;
        }
    /**
     * Takes a primitive, so the value cannot be cleared back to null once set; the getter returns
     * null until then.
     */
    public ForecastParameters setInterval(long interval) throws MLException
        {
        if(interval < 1)
            {
            throw new MLException(StatusCode.BAD_REQUEST, "4015, Interval cannot be less than or equal to zero !", null);
            }
        this.interval = interval;
        return this;
        }
    public boolean[] getValidateFrequencies()
        {
        return validateFrequencies;
        }
    /**
     * Stored as given, with no length check against frequencies.
     */
    public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies)
        {
        this.validateFrequencies = validateFrequencies;
        return this;
        }
    /**
     * Reached only through the JSON key. Each element must be a JSON string, and anything other
     * than "true", in any case, becomes false.
     */
    private void setValidateFrequencies(JSONArray validateFrequencies)
        {
        int validationsCount = validateFrequencies.length();
        this.validateFrequencies = new boolean[validationsCount];
        for(int eachValidation = 0; eachValidation < validationsCount; eachValidation++)
            {
            this.validateFrequencies[eachValidation] = Boolean.parseBoolean(validateFrequencies.getString(eachValidation));
            }
        }
    public int[] getFrequencies()
        {
        return frequencies;
        }
    /**
     * Each frequency must be at least MIN_FREQUENCY_ACCEPTED; for example, [7, 1] throws code
     * 4013, and [7, -3] throws 4012 first. An empty array is accepted.
     */
    public ForecastParameters setFrequencies(int[] frequencies) throws MLException
        {
        for(int eachFrequency : frequencies)
            {
            if(eachFrequency < 0)
                {
                throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
                }
            else
                {
                if(eachFrequency < MIN_FREQUENCY_ACCEPTED)
                    {
                    throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast " + MIN_FREQUENCY_ACCEPTED + " !", null);
                    }
                }
            }
        this.frequencies = frequencies;
        return this;
        }
    /**
     * Skips all checks, so it can store -1 markers or values below 2 that setFrequencies would
     * reject.
     */
    public ForecastParameters setInternalFrequencies(int[] frequencies) throws MLException
        {
        this.frequencies = frequencies;
        return this;
        }
    /**
     * Empty strings become -1, so ["7", "", "12"] gives [7, -1, 12]. The field is replaced before
     * the loop, so a rejected entry leaves it holding a partly filled array.
     */
    private void setFrequencies(JSONArray frequencies) throws MLException
        {
        int frequenciesCount = frequencies.length();
        this.frequencies = new int[frequenciesCount];
        int eachFrequency = 0;
        String eachFrequencyString = null;
        for(int eachValidation = 0; eachValidation < frequenciesCount; eachValidation++)
            {
            eachFrequencyString = frequencies.getString(eachValidation);
            if(!eachFrequencyString.isEmpty() && !eachFrequencyString.equals(null))
                {
                eachFrequency = Integer.parseInt(eachFrequencyString);
                if(eachFrequency < 0)
                    {
                    throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null);
                    }
                else
                    {
                    if(eachFrequency < MIN_FREQUENCY_ACCEPTED)
                        {
                        throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast " + MIN_FREQUENCY_ACCEPTED + " !", null);
                        }
                    }
                }
            else
                {
                eachFrequency = -1;
                }
            this.frequencies[eachValidation] = eachFrequency;
            }
        }
    /**
     * The length is not checked here; populateConfigurations compares it with configurations
     * later.
     */
    public ForecastParameters setForecastModels(ForecastModel[] forecastModels)
        {
        this.forecastModels = forecastModels;
        return this;
        }
    /**
     * Names must match the enum constants exactly, or valueOf throws IllegalArgumentException.
     */
    private void setForecastModels(JSONArray forecastModels)
        {
        int modelsSpecified = forecastModels.length();
        this.forecastModels = new ForecastModel[modelsSpecified];
        for(int eachModel = 0; eachModel < modelsSpecified; eachModel++)
            {
            this.forecastModels[eachModel] = ForecastModel.valueOf(forecastModels.getString(eachModel));
            }
        }
    public ForecastModel[] getForecastModels()
        {
        return this.forecastModels;
        }
    public HashMap<Integer, int[]> getmultivariateVariableRelationHashMap()
        {
        return multivariateVariableRelationHashMap;
        }
    /**
     * Storing an empty map instead of null means callers of the getter after this setter need not
     * check for null.
     */
    public ForecastParameters setmultivariateVariableRelationHashMap(HashMap<Integer, int[]> multivariateVariableRelationHashMap)
        {
        if(multivariateVariableRelationHashMap == null)
            {
            multivariateVariableRelationHashMap = new HashMap<Integer, int[]>();
            }
        this.multivariateVariableRelationHashMap = multivariateVariableRelationHashMap;
        return this;
        }
    public STLModel[] getSTLModels()
        {
        return this.stlModels;
        }
    public ForecastParameters setSTLModels(STLModel[] stlModels)
        {
        this.stlModels = stlModels;
        return this;
        }
    /**
     * Splits on commas without trimming; each piece must exactly match an STLModel constant.
     */
    private void setSTLModels(String stlModels)
        {
        String[] modelStrings = stlModels.split(",");
        int modelsSpecified = modelStrings.length;
        this.stlModels = new STLModel[modelsSpecified];
        for(int eachModel = 0; eachModel < modelsSpecified; eachModel++)
            {
            this.stlModels[eachModel] = STLModel.valueOf(modelStrings[eachModel]);
            }
        }
    public ETSParameters[] getETSParameters()
        {
        return this.etsParameters;
        }
    public ForecastParameters setETSParameters(ETSParameters[] etsParameters)
        {
        this.etsParameters = etsParameters;
        return this;
        }
    public ARIMAParameters[] getARIMAParameters()
        {
        return this.arimaParameters;
        }
    public ForecastParameters setARIMAParameters(ARIMAParameters[] arimaParameters)
        {
        this.arimaParameters = arimaParameters;
        return this;
        }
    public OLSRegressionParameters[] getRegressionParameters()
        {
        return this.regressionParameters;
        }
    public ForecastParameters setRegressionParameters(OLSRegressionParameters[] regressionParameters)
        {
        this.regressionParameters = regressionParameters;
        return this;
        }
    public JSONArray getConfigurations()
        {
        return this.configurations;
        }
    /**
     * Only stored here; the entries are checked and parsed when populateConfigurations runs.
     */
    public ForecastParameters setConfigurations(JSONArray configurations)
        {
        this.configurations = configurations;
        return this;
        }
    public List<String> getanomalyReplacedQueryPoints()
        {
        return anomalyReplacedQueryPoints;
        }
    public ForecastParameters setanomalyReplacedQueryPoints(List<String> anomalyReplacedQueryPoints)
        {
        this.anomalyReplacedQueryPoints = anomalyReplacedQueryPoints;
        return this;
        }
    public String getHolidays()
        {
        return holidays;
        }
    public ForecastParameters setHolidays(String holidays)
        {
        this.holidays = holidays;
        return this;
        }
    public String getBusinessHours()
        {
        return businessHours;
        }
    public ForecastParameters setBusinessHours(String businessHours)
        {
        this.businessHours = businessHours;
        return this;
        }
    public ZoneId getZoneId()
        {
        return zoneId;
        }
    public ForecastParameters setZoneId(ZoneId zoneId)
        {
        this.zoneId = zoneId;
        return this;
        }
    public boolean isReTrain()
        {
        return reTrain;
        }
    public ForecastParameters setReTrain(boolean reTrain)
        {
        this.reTrain = reTrain;
        return this;
        }
    /**
     * Returns the accepted JSON keys as a read-only view backed by the unmodifiable map.
     */
    public static Set<String> getParametersName()
        {
        return ForecastParameters.PARAMS_SETTER_MAP.keySet();
        }
    public boolean isCalculateFEVD()
        {
        return calculateFEVD;
        }
    public ForecastParameters setCalculateFEVD(boolean calculateFEVD)
        {
        this.calculateFEVD = calculateFEVD;
        return this;
        }
    public boolean isDetectLevelShift()
        {
        return detectLevelShift;
        }
    public ForecastParameters setDetectLevelShift(boolean detectLevelShift)
        {
        this.detectLevelShift = detectLevelShift;
        return this;
        }
    public boolean isFluctuateForecast()
        {
        return fluctuateForecast;
        }
    public ForecastParameters setFluctuateForecast(boolean fluctuateForecast)
        {
        this.fluctuateForecast = fluctuateForecast;
        return this;
        }
    public boolean isAllowAlternateModel()
        {
        return allowAlternateModel;
        }
    public ForecastParameters setAllowAlternateModel(boolean allowAlternateModel)
        {
        this.allowAlternateModel = allowAlternateModel;
        return this;
        }
    public boolean isAnomalyProfileOnTrain()
        {
        return anomalyProfileOnTrain;
        }
    public ForecastParameters setAnomalyProfileOnTrain(boolean anomalyProfileOnTrain)
        {
        this.anomalyProfileOnTrain = anomalyProfileOnTrain;
        return this;
        }
    /**
     * The first six booleans and all numbers are written as strings, while the booleans from
     * trendDifferencing through allowUnlimitedForecast are JSON booleans. Null boxed numbers
     * become the text "null", and Arrays.toString of a null array also gives "null". org.json
     * drops keys whose value is null, so unset configurations, holidays, businessHours or zoneId
     * are simply absent. Model types are written under "forecastModel", not the input key
     * "forecastModels".
     */
    public JSONObject toJSON()
        {
        return new JSONObject().put("interdependent", String.valueOf(interdependent))
            .put("isCount", String.valueOf(isCount))
            .put("isPercentage", String.valueOf(isPercentage))
            .put("reportAsInteger", String.valueOf(reportAsInteger))
            .put("suppressNegatives", String.valueOf(suppressNegatives))
            .put("retain", String.valueOf(retain))
            .put("trendDifferencing", trendDifferencing)
            .put("allowUnivariateModel", allowUnivariateModel)
            .put("isMultivariate", isMultivariate)
            .put("anomalyProfile", anomalyProfile)
            .put("populateConfigurations", populateConfigurations)
            .put("smoothenAnomalies", smoothenAnomalies)
            .put("allowUnlimitedForecast", allowUnlimitedForecast)
            .put("forecast", String.valueOf(forecast))
            .put("window", String.valueOf(window))
            .put("modelCheck", String.valueOf(modelCheck))
            .put("stdevCutOff", String.valueOf(stdevCutOff))
            .put("optimalLag", String.valueOf(optimalLag))
            .put("maxLag", String.valueOf(maxLag))
            .put("upperBound", String.valueOf(upperBound))
            .put("lowerBound", String.valueOf(lowerBound))
            .put("interval", String.valueOf(interval))
            .put("validateFrequencies", Arrays.toString(validateFrequencies))
            .put("frequencies", Arrays.toString(frequencies))
            .put("interval", String.valueOf(interval))
            .put("forecastModel", Arrays.toString(forecastModels))
            .put("stlModels", Arrays.toString(stlModels))
            .put("configurations", configurations)
            .put("holidays", holidays)
            .put("businessHours", businessHours)
            .put("zoneId", zoneId);
        }
    /**
     * Constants accepted by valueOf in both the stlModels key and the STL_MODEL configuration
     * value.
     */
    public enum STLModel
        {
        ADDITIVE, MULTIPLICATIVE, COMPETE;
        }
    /**
     * Only ARIMA_MODELS, REGRESSION_MODELS, STL_MODELS and ETS_MODELS have a branch in
     * populateConfigurations; the other constants take no per-column configuration.
     */
    public enum ForecastModel
        {
        ARIMA_MODELS, REGRESSION_MODELS, FREQUENCY_DOMAIN_MODEL, STL_MODELS, ETS_MODELS, ENSEMBLE_MODEL, BLEND_1, BLEND_2, LEVEL_SHIFT_FORECAST_MODEL;
        }
    }
