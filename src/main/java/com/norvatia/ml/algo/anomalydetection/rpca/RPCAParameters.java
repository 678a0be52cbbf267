package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the tuning options for the RPCA algorithm. It is built either through the chained setters
 * or from a JSON object whose keys are looked up in PARAMS_SETTER_MAP. Only keys in that map can
 * be set from JSON.
 */
public class RPCAParameters extends AlgorithmParameters {

    private boolean doADFT = false;
    private boolean forceDiff = false;
    private boolean retain = true;
    private boolean smoothen = true;
    private boolean isCount = false;
    private boolean isPercentage = false;
    private boolean reportAsInteger = false;
    private boolean suppressNegatives = false;
    private boolean dataExport = false;
    private int window = 4096;
    private int seasonalSplit = 0;
    private int seasonKey = 0;
    private int leastSeason = 7;
    private int recentPoints = 5;
    /**
     * Zero here means "not set". setQueryPoints rejects anything below 1, so this value can only
     * come from the default.
     */
    private int queryPoints = 0;
    private int outageWindow = 0;
    private double threshold = 0.0;
    private double filterAnomaliesBelow = 0.0;
    private double filterLowerAnomaliesBelow = 0.0;
    private double filterUpperAnomaliesBelow = 0.0;
    /**
     * Stays null unless set. It is read from JSON but not written back by toJSON.
     */
    private String modelIdForDataExport = null;
    /**
     * Stays null unless set. It is read from JSON but not written back by toJSON.
     */
    private String zuidForDataExport = null;
    private boolean checkLastValue = false;
    private boolean incrementLastValue = false;

    /**
     * Starts as an empty, modifiable list, so getAppendList never returns null unless
     * setAppendList is given null.
     */
    private List<String> appendList = new ArrayList<>();

    //Setters
    private final static Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        // There are 22 entries. HashMap rounds a capacity of 22 up to 32, with a resize threshold
        // of 24, so all 22 fit without a resize. Each key here must match the key written by
        // toJSON so that saved parameters reload.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(22);

        // Boolean.parseBoolean never throws. Any text other than "true" in any letter case,
        // including null, gives false. A mistyped "retain" or "smoothen" therefore turns off a
        // flag whose default is true.
        tempReferenceMap.put("doADFT", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setDoADFT(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("forceDiff", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setForceDiff(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setRetain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("smoothen", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSmoothen(Boolean.parseBoolean(paramValue)));
        // The JSON key is "isCount" even though the setter is named setAsCount. toJSON uses the
        // same key.
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        // Integer.parseInt throws NumberFormatException for text such as "4096.0" or "". That is
        // an unchecked exception, not the MLException the range checks raise.
        tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("seasonalSplit", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSeasonalSplit(Integer.parseInt(paramValue)));
        tempReferenceMap.put("seasonKey", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setSeasonKey(Integer.parseInt(paramValue)));
        tempReferenceMap.put("leastSeason", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setLeastSeason(Integer.parseInt(paramValue)));
        tempReferenceMap.put("recentPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setRecentPoints(Integer.parseInt(paramValue)));
        tempReferenceMap.put("queryPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setQueryPoints(Integer.parseInt(paramValue)));
        tempReferenceMap.put("threshold", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setThreshold(Double.parseDouble(paramValue)));
        tempReferenceMap.put("filterAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setFilterAnomaliesBelow(Double.parseDouble(paramValue)));
        tempReferenceMap.put("filterLowerAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setFilterLowerAnomaliesBelow(Double.parseDouble(paramValue)));
        tempReferenceMap.put("filterUpperAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setFilterUpperAnomaliesBelow(Double.parseDouble(paramValue)));
        // The value must be the text of a JSON array, for example ["a","b"]. Any other text makes
        // the JSONArray constructor throw.
        tempReferenceMap.put("appendList", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAppendList(Utils.getListData(new JSONArray(paramValue))));
        tempReferenceMap.put("dataExport", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setDataExport(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("modelIdForDataExport", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setModelIdForDataExport(paramValue));
        tempReferenceMap.put("zuidForDataExport", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setZuidForDataExport(paramValue));

        //Make it unmodifiable.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    /**
     * Default constructor
     */
    public RPCAParameters() {
    }

    /**
     * RPCA parameter objects, which is initiated by values specified in json object.
     *
     * @param algorithmParamsJson JSONObject that contains the user specified parameters.
     * @throws MLException if a parameter value is invalid.
     */
    public RPCAParameters(JSONObject algorithmParamsJson) throws MLException {

        //Call super class with parameters.
        this.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    /**
     * This is set to <code>false</code> by default.
     *
     * @return boolean, the doADFT flag
     */
    public boolean doADFT() {
        return this.doADFT;
    }

    /**
     * This is set to <code>false</code> by default.
     *
     * @param doADFT boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setDoADFT(boolean doADFT) {
        this.doADFT = doADFT;
        return this;
    }

    /**
     * To force differencing in input data series prior to processing. This is set to <code>false</code> by default.
     *
     * @return boolean, true if differencing is forced upon input data series.
     */
    public boolean isForceDiff() {
        return this.forceDiff;
    }

    /**
     * To force differencing in input data series prior to processing
     *
     * @param forceDiff boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setForceDiff(boolean forceDiff) {
        this.forceDiff = forceDiff;
        return this;
    }

    /**
     * To check whether to retain the machine learned model for future use. This is set to <code>true</code> by default.
     *
     * @return boolean, if true then the machine learned models are retained
     */
    public boolean retain() {
        return retain;
    }

    /**
     * To tell model to save the machine learnt model.
     *
     * @param retain boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setRetain(boolean retain) {
        this.retain = retain;
        return this;
    }

    /**
     * To check whether to smoothen the input data series. This is set to "true" by default
     *
     * @return boolean, if true then input datasets are smoothened, or else not.
     */
    public boolean smoothen() {
        return this.smoothen;
    }

    /**
     * To do smoothening of input data series. Default is "true".
     *
     * @param smoothen boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setSmoothen(boolean smoothen) {
        this.smoothen = smoothen;
        return this;
    }

    /**
     * To tell algorithm that the underlying data is a count metric.
     *
     * @param isCount boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setAsCount(boolean isCount) {
        this.isCount = isCount;
        return this;
    }

    /**
     * To check if the underlying data is a count metric.
     *
     * @return boolean, true if the underlying data is a count metric
     */
    public boolean isCount() {
        return this.isCount;
    }


    /**
     * To tell algorithm that the underlying data is a percentage.
     *
     * @param isPercentage boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setAsPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
        return this;
    }

    /**
     * To check if the underlying data is a percentage metric.
     *
     * @return boolean, true if the underlying data is a percentage metric
     */
    public boolean isPercentage() {
        return this.isPercentage;
    }

    /**
     * The default is false. The JSON key is "reportAsInteger".
     */
    public RPCAParameters setReportAsInteger(boolean reportAsInteger) {
        this.reportAsInteger = reportAsInteger;
        return this;
    }

    public boolean reportAsInteger() {
        return reportAsInteger;
    }

    /**
     * To suppress negative values. This is set to <code>false</code> by default.
     *
     * @param suppressNegatives boolean value indicating whether or not to suppress negative numbers
     * @return <Object>this</Object> object
     */
    public RPCAParameters setSuppressNegatives(boolean suppressNegatives) {
        this.suppressNegatives = suppressNegatives;
        return this;
    }

    public boolean isSuppressNegatives() {
        return this.suppressNegatives;
    }

    /**
     * To set the window size. This parameter is set to 4096 by default and cannot be less than zero.
     *
     * @param window integer value, set to n
     * @return <Object>this</Object> object
     */
    public RPCAParameters setWindow(int window) throws MLException {
        // Only negatives are rejected, so a window of 0 is accepted.
        if (window < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4911, Window size cannot be less than zero ! ", null);
        }

        this.window = window;
        return this;
    }

    /**
     * To get the window size.
     *
     * @return integer, window size
     */
    public int getWindow() {
        return this.window;
    }

    public int getSeasonalSplit() {
        return this.seasonalSplit;
    }

    /**
     * Any int is accepted, including negatives.
     */
    public RPCAParameters setSeasonalSplit(int seasonalSplit) {
        this.seasonalSplit = seasonalSplit;
        return this;
    }

    /**
     * @param seasonKey wholenumber
     * @return <Object>this</Object> object
     */
    public RPCAParameters setSeasonKey(int seasonKey) {
        this.seasonKey = seasonKey;
        return this;
    }

    /**
     * @return the value set by setSeasonKey()
     */
    public int getSeasonKey() {
        return this.seasonKey;
    }

    /**
     * Min number of points for detecting seasonality. Cannot be less than zero.
     *
     * @param leastSeason wholenumber
     * @return <Object>this</Object> object
     */
    public RPCAParameters setLeastSeason(int leastSeason) throws MLException {
        // A value of 0 is accepted; only negatives raise the error.
        if (leastSeason < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4915, leastSeason size cannot be less than zero ! ", null);
        }

        this.leastSeason = leastSeason;
        return this;
    }

    /**
     * Default is 7 points.
     *
     * @return to get the current setting
     */
    public int getLeastSeason() {
        return this.leastSeason;
    }

    /**
     * To set data points to consider as recent/latest. Default is 5.
     *
     * @param recentPoints wholenumber
     * @return <Object>this</Object> object
     */
    public RPCAParameters setRecentPoints(int recentPoints) {
        // No range check, so zero and negative counts are stored as given.
        this.recentPoints = recentPoints;
        return this;
    }

    /**
     * @return number of recent points
     */
    public int getRecentPoints() {
        return this.recentPoints;
    }

    /**
     * To set the number of points to be used as queries. Valid query ranges are 0 < n
     *
     * @param queryPoints integer value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setQueryPoints(int queryPoints) throws MLException {
        // Unlike the other counts, zero is rejected here, so the smallest valid value is 1.
        if (queryPoints < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4901, Atleast one point must be used as query ! ", null);
        }
        this.queryPoints = queryPoints;
        return this;
    }

    /**
     * @return integer value indicating number of query points
     */
    public int getQueryPoints() {
        return this.queryPoints;
    }

    /**
     * To set the threshold value to be used by the algorithm.
     *
     * @param threshold double value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setThreshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    /**
     * @return threshold value set by setThreshold(), 0 by default
     */
    public double getThreshold() {
        return this.threshold;
    }

    /**
     * No range check, and there is no JSON key for this value, so it can only be set in code.
     */
    public RPCAParameters setOutageWindow(int outageWIndow) {
        this.outageWindow = outageWIndow;
        return this;
    }

    public int getOutageWindow() {
        return this.outageWindow;
    }

    /**
     * @return the anomalous cover below which anomalies are deemed insignificant, 0 by default
     */
    public double getFilterAnomaliesBelow() {
        return this.filterAnomaliesBelow;
    }

    /**
     * Sets the anomalous cover below which anomalies are deemed insignificant.
     * Cannot be less than zero, 0 by default.
     *
     * @param filterAnomaliesBelow integer/double value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) throws MLException {
        // Zero, the default, is accepted. NaN also passes, since every comparison with NaN is
        // false.
        if (filterAnomaliesBelow < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4912, Filter bound cannot be less than zero ! ", null);
        }

        this.filterAnomaliesBelow = filterAnomaliesBelow;
        return this;
    }

    /**
     * To set an anomalous cover of lower tail, below which anomalies are deemed insignificant.
     * Cannot be less than zero, 0 by default.
     */
    public RPCAParameters setFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) throws MLException {
        // Zero passes, as in setFilterAnomaliesBelow, and NaN is not caught by this check.
        if (filterLowerAnomaliesBelow < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4913, Filter lower bound cannot be less than zero ! ", null);
        }

        this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
        return this;
    }

    /**
     * To set an anomalous cover of upper tail. Cannot be less than zero, 0 by default.
     */
    public RPCAParameters setFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) throws MLException {
        // Zero passes, and NaN is not caught by this check.
        if (filterUpperAnomaliesBelow < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4914, Filter upper bound cannot be less than zero ! ", null);
        }

        this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
        return this;
    }

    /**
     * @return the lower tail filter value, 0 by default
     */
    public double getFilterLowerAnomaliesBelow() {
        return this.filterLowerAnomaliesBelow;
    }

    /**
     * @return the upper tail filter value, 0 by default
     */
    public double getFilterUpperAnomaliesBelow() {
        return this.filterUpperAnomaliesBelow;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change these parameters.
     */
    public List<String> getAppendList() {
        return this.appendList;
    }

    /**
     * Keeps the given reference without copying, and a null is stored as is.
     */
    public RPCAParameters setAppendList(List<String> appendList) {
        this.appendList = appendList;
        return this;
    }

    public boolean isCheckLastValue() {
        return this.checkLastValue;
    }

    /**
     * Not in the setter map and not written by toJSON, so it is only set in code.
     */
    public RPCAParameters setCheckLastValue(boolean checkLastValue) {
        this.checkLastValue = checkLastValue;
        return this;
    }

    public boolean isIncrementLastValue() {
        return this.incrementLastValue;
    }

    /**
     * Not in the setter map and not written by toJSON, so it is only set in code.
     */
    public RPCAParameters setIncrementLastValue(boolean incrementLastValue) {
        this.incrementLastValue = incrementLastValue;
        return this;
    }

    /**
     * To check whether data export is enabled.
     *
     * @return dataExport, true if data export is enabled
     */
    public boolean isDataExport() {
        return this.dataExport;
    }

    /**
     * To enable data export. The default value is "false" if the parameter is not passed.
     *
     * @param dataExport boolean value
     * @return <Object>this</Object> object
     */
    public RPCAParameters setDataExport(boolean dataExport) {
        this.dataExport = dataExport;
        return this;
    }

    /**
     * To get the user specific model id to be exported along with the data points.
     *
     * @return modelIdForDataExport, the user specified model id in string format.
     */
    public String getModelIdForDataExport() {
        return this.modelIdForDataExport;
    }

    /**
     * To denote the model id to be exported along with the data points.
     *
     * @param modelIdForDataExport string object
     * @return <Object>this</Object> object
     */
    public RPCAParameters setModelIdForDataExport(String modelIdForDataExport) {
        this.modelIdForDataExport = modelIdForDataExport;
        return this;
    }

    /**
     * To get the user specific zuid used for data export.
     *
     * @return zuidForDataExport, the user specified zuid in string format.
     */
    public String getZuidForDataExport() { 
        return this.zuidForDataExport;
    }

    /**
     * The zuid to be exported along with the data points.
     *
     * @param zuidForDataExport string object.
     * @return <Object>this</Object> object
     */
    public RPCAParameters setZuidForDataExport(String zuidForDataExport) {
        this.zuidForDataExport = zuidForDataExport;
        return this;
    }

    /**
     * To get the list of parameters name that can be customized in this algorithm.
     *
     * @return {@link Set} object.
     */
    public static Set<String> getParametersName() {
        // A read-only view of the setter map keys, so it lists exactly the names the JSON
        // constructor will accept.
        return PARAMS_SETTER_MAP.keySet();
    }


    public JSONObject toJSON() {
        // Every value is written as a string so it can be fed back through the parse calls in the
        // setter map. The appendList is written as array text to match the new
        // JSONArray(paramValue) read. A queryPoints of 0 becomes null, and org.json's put drops a
        // key whose value is null, so an unset queryPoints is left out instead of being written as
        // "0", which setQueryPoints would reject on reload. dataExport, modelIdForDataExport,
        // zuidForDataExport, outageWindow, checkLastValue and incrementLastValue are not written.
        return new JSONObject()
                .put("doADFT", String.valueOf(this.doADFT))
                .put("forceDiff", String.valueOf(this.forceDiff))
                .put("retain", String.valueOf(this.retain))
                .put("smoothen", String.valueOf(this.smoothen))
                .put("isCount", String.valueOf(this.isCount))
                .put("isPercentage", String.valueOf(this.isPercentage))
                .put("reportAsInteger", String.valueOf(this.reportAsInteger))
                .put("suppressNegatives", String.valueOf(this.suppressNegatives))
                .put("window", String.valueOf(this.window))
                .put("seasonalSplit", String.valueOf(this.seasonalSplit))
                .put("seasonKey", String.valueOf(this.seasonKey))
                .put("leastSeason", String.valueOf(this.leastSeason))
                .put("recentPoints", String.valueOf(this.recentPoints))
                .put("queryPoints", this.queryPoints >= 1 ? String.valueOf(this.queryPoints) : null)
                .put("threshold", String.valueOf(this.threshold))
                .put("filterAnomaliesBelow", String.valueOf(this.filterAnomaliesBelow))
                .put("filterLowerAnomaliesBelow", String.valueOf(this.filterLowerAnomaliesBelow))
                .put("filterUpperAnomaliesBelow", String.valueOf(this.filterUpperAnomaliesBelow))
                .put("appendList", Utils.getJSONArray(this.appendList).toString());
    }
}
