/*
 * Holds the settings for the matrix-sketching anomaly detector as mutable fields with fluent
 * setters that return this, so calls can be chained. Values come from the typed constructor, from
 * the setters directly, or from a JSON object whose string values are parsed by the lambdas in
 * PARAMS_SETTER_MAP and applied by the inherited setCustomAlgorithmParamValues. toJSON writes
 * every key of that map back out, mostly as strings, under the same names the JSON constructor
 * reads. Only setCriterionValue and setConceptDriftTolerance check ranges and throw MLException
 * with BAD_REQUEST. Most other setters store their argument as given.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters for Matrix Sketching
 */
public class MatrixSketchingParameters extends AlgorithmParameters {
    /**
     * Of these constants, this class reads only CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT, which seeds
     * cdIdentificationWindow. The others are exposed for code outside this class and have no
     * effect on any logic here.
     */
    public static final boolean  RPCA_DOADFT                    = false;
    public static final boolean  RPCA_FORCEDIFF                 = false;
    public static final int      MAX_FEATURE_SPACE              = 180;
    public static final int      MIN_OBSERVATIONS               = 7;
    public static final int      DEFAULT_REDUCED_DIMENSION      = 3;
    public static final int      MIN_LOOKUP_POINTS              = 168;
    public static final int      MIN_SEASON                     = 24;
    public static final int      DAY_CLEAN_WINDOW               = 48;
    public static final int      REAL_MATRIX_UPPER_BOUND        = 4096;
    public static final int      RETAIN                         = 672; // 7*96points recent
    public static final int      RETAIN_MERGED_LOOKUP           = 1345;
    public static final int      CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT = 288;
    public final static int      RPCA_RECENT_POINTS             = 12;
    public final static int      RPCA_LEAST_SEASON              = 7;
    public static final int      PCMCI_MIN_LAG                  = 0;
    public static final int      PCMCI_MAX_CONDITIONS_PX        = -1;
    public static final int      PCMCI_MAX_CONDITIONS_PY        = -1;
    public static final int      PCMCI_MAX_CONDITION_DIMENSION  = -1;
    public static final int      PCMCI_MAX_COMBINATIONS         = 1;
    protected static final double PCMCI_ALPHA                   = 0.01;
    /**
     * Instance defaults apply to every field that no constructor argument, setter call or JSON key
     * overrides. This is why the no-argument constructor still yields a usable object, apart from
     * criterionValue, which stays at 0.
     */
    private boolean                         deepExplain                     = false;
    private boolean                         retrain                         = false;
    private boolean                         querySyncWithGranularity        = false;
    private boolean                         customSplit                     = false;
    private boolean                         driftInFeatureSpace             = false;
    private boolean                         restartConceptDriftTracking     = false;
    private boolean                         preScale                        = true;
    private boolean                         causalExplain                   = false;
    private boolean                         isCount                         = false;
    private boolean                         isPercentage                    = false;
    private boolean                         reportAsInteger                 = false;
    private boolean                         suppressNegatives               = false;
    private boolean                         updateOnQuery                   = true;
    /**
     * Starts at CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT, so the two values match until a caller or
     * the "cdIdentificationWindow" key sets a different one.
     */
    private int                             cdIdentificationWindow          = CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT;
    private int                             lag                             = 4;
    private int                             minDataPointsForPCMCI           = 20;
    /**
     * The default 0 is a value setCriterionValue itself would reject. An object that never had
     * this set therefore holds 0, and toJSON drops the key instead of writing it.
     */
    private double                          criterionValue                  = 0;
    private double                          conceptDriftTolerance           = 0.75;
    private double                          causalThreshold                 = 0.3;
    /**
     * The four rpca fields have no key in PARAMS_SETTER_MAP and are not written by toJSON. They
     * can only change through their setters, and they do not survive a toJSON round trip.
     */
    private double                          rpcaThreshold                   = 0;
    private double                          rpcaFilterAnomaliesBelow        = 0.200;
    private double                          rpcaFilterUpperAnomaliesBelow   = 0;
    private double                          rpcaFilterLowerAnomaliesBelow   = 0;
    private long                            timestamp                       = 0;
    private String                          timeZoneId                      = "PST";
    /**
     * setPastWeek assigns the caller's list itself. Later changes to that list show through here,
     * and getPastWeek hands back the same object.
     */
    private List<String>                    pastWeek                        = new ArrayList<>();
    private String                          modelIdForDataExport            = null;
    private String                          zuidForDataExport               = null;
    private StreamingAnomalyDetector.MatrixSketchingType       sketchingAlgorithm         = StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE;
    private StreamingAnomalyDetector.MatrixSketchingCriterion   criterion                   = StreamingAnomalyDetector.MatrixSketchingCriterion.AUTO_SET_THRESHOLD;
    private StreamingAnomalyDetector.Granularity               currentGranularity              = StreamingAnomalyDetector.Granularity.STATIC;
    /**
     * Starts as a one-element set holding STATIC, matching currentGranularity. setGranularities
     * replaces the whole set instead of adding to it.
     */
    private HashSet<StreamingAnomalyDetector.Granularity>      granularities                   = new HashSet<>(Arrays.asList(StreamingAnomalyDetector.Granularity.STATIC));
    /**
     * Kept as a raw JSONArray. setAttributeOrder and getAttributeOrder pass the same array object
     * in and out without copying it.
     */
    private JSONArray                       attributeOrder                  = new JSONArray();

    /**
     * Maps each JSON key to a lambda that parses the key's string value into the right type and
     * calls the matching setter. Each lambda casts its AlgorithmParameters argument to
     * MatrixSketchingParameters, so it works only on objects of this class. A wrong object type
     * fails with ClassCastException.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static {
        // The initial capacity is only a sizing hint. The map grows as needed, so adding a key
        // here needs no change to that number.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(27);
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
        // such as "yes" or "1", quietly becomes false rather than raising an error.
        tempReferenceMap.put("deepExplain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setDeepExplain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("retrain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setRetrain(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("querySyncWithGranularity", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setQuerySyncWithGranularity(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("customSplit", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCustomSplit(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("driftInFeatureSpace", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setDriftInFeatureSpace(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("restartConceptDriftTracking", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setRestartConceptDriftTracking(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("preScale", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setPreScale(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("causalExplain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCausalExplain(Boolean.parseBoolean(paramValue)));
        // The JSON key is "isCount" but the setter is setAsCount. "isPercentage" follows the same
        // naming, so a new entry must use the key name, not the setter name.
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("updateOnQuery", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setUpdateOnQuery(Boolean.parseBoolean(paramValue)));
        // Integer.parseInt throws NumberFormatException on text such as "4.0" or "", so integer
        // keys must hold whole-number strings. The Double and Long entries below fail the same way
        // on text they cannot parse.
        tempReferenceMap.put("cdIdentificationWindow", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCDIdentificationWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("lag", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setLag(Integer.parseInt(paramValue)));
        tempReferenceMap.put("minDataPointsForPCMCI", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setMinDataPointsForPCMCI(Integer.parseInt(paramValue)));
        // Values pass through the checking setters. A JSON criterionValue of "0" or a
        // conceptDriftTolerance of "1.5" makes construction fail with MLException rather than
        // being stored.
        tempReferenceMap.put("criterionValue", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCriterionValue(Double.parseDouble(paramValue)));
        tempReferenceMap.put("conceptDriftTolerance", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setConceptDriftTolerance(Double.parseDouble(paramValue)));
        tempReferenceMap.put("causalThreshold", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCausalThreshold(Double.parseDouble(paramValue)));
        tempReferenceMap.put("timestamp", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTimestamp(Long.parseLong(paramValue)));
        tempReferenceMap.put("timeZoneId", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTimeZoneId(paramValue));
        // The value must be the text of a JSON array, for example "[\"a\",\"b\"]". That text is
        // parsed here before Utils.getListData turns it into the list.
        tempReferenceMap.put("pastWeek", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setPastWeek(Utils.getListData(new JSONArray(paramValue))));
        // Enum valueOf needs the exact constant name, case included. Any other text throws
        // IllegalArgumentException, and the same holds for the criterion and currentGranularity
        // entries.
        tempReferenceMap.put("sketchingAlgorithm", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setSketchingAlgorithm(StreamingAnomalyDetector.MatrixSketchingType.valueOf(paramValue)));
        tempReferenceMap.put("criterion", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCriterion(StreamingAnomalyDetector.MatrixSketchingCriterion.valueOf(paramValue)));
        tempReferenceMap.put("currentGranularity", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCurrentGranularity(StreamingAnomalyDetector.Granularity.valueOf(paramValue)));
        tempReferenceMap.put("granularities", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setGranularities(new JSONArray(paramValue)));
        tempReferenceMap.put("attributeOrder", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAttributeOrder(new JSONArray(paramValue)));
        tempReferenceMap.put("modelIdForDataExport", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setModelIdForDataExport(paramValue));
        tempReferenceMap.put("zuidForDataExport", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setZuidForDataExport(paramValue));
        // Wrapping in an unmodifiable view stops later puts through PARAMS_SETTER_MAP. The map is
        // fully built once, during class initialisation, before any constructor can use it.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }



    /**
     * Constructor.
     */
    public MatrixSketchingParameters(boolean deepExplain, StreamingAnomalyDetector.MatrixSketchingType type, StreamingAnomalyDetector.MatrixSketchingCriterion criterion,
                                     double criterionValue, List<String> pastWeek) throws MLException {
        // The setters run in order, and setCriterionValue throws MLException when criterionValue
        // is 0 or less, so no object is returned then. Every field not passed here keeps its
        // default.
        super();
        this.setDeepExplain(deepExplain);
        this.setSketchingAlgorithm(type);
        this.setCriterion(criterion);
        this.setCriterionValue(criterionValue);
        this.setPastWeek(pastWeek);
    }

    public MatrixSketchingParameters(JSONObject algorithmParamsJson) throws MLException {
        super();
        // Each key present in the JSON is routed through PARAMS_SETTER_MAP. Parse errors and the
        // range checks in the setters can abort construction.
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    /**
     * Leaves every field at its declared default, including criterionValue = 0, which the checked
     * setter would not accept.
     */
    public MatrixSketchingParameters() {
    }

    public boolean isDeepExplain() {
        return deepExplain;
    }

    public MatrixSketchingParameters setDeepExplain(boolean deepExplain) {
        this.deepExplain = deepExplain;
        return this;
    }

    public boolean isRetrain() {
        return retrain;
    }

    public MatrixSketchingParameters setRetrain(boolean retrain) {
        this.retrain = retrain;
        return this;
    }

    public boolean isQuerySyncWithGranularity() {
        return querySyncWithGranularity;
    }

    public MatrixSketchingParameters setQuerySyncWithGranularity(boolean querySyncWithGranularity) {
        this.querySyncWithGranularity = querySyncWithGranularity;
        return this;
    }

    public boolean isCustomSplit() {
        return customSplit;
    }

    public MatrixSketchingParameters setCustomSplit(boolean customSplit) {
        this.customSplit = customSplit;
        return this;
    }

    public boolean isDriftInFeatureSpace() {
        return driftInFeatureSpace;
    }

    public MatrixSketchingParameters setDriftInFeatureSpace(boolean driftInFeatureSpace) {
        this.driftInFeatureSpace = driftInFeatureSpace;
        return this;
    }

    /**
     * Boolean getters such as this one, preScale, reportAsInteger and updateOnQuery have no "is"
     * prefix. Their names match the fields and the JSON keys.
     */
    public boolean restartConceptDriftTracking() {
        return this.restartConceptDriftTracking;
    }

    public MatrixSketchingParameters setRestartConceptDriftTracking(boolean restartConceptDriftTracking) {
        this.restartConceptDriftTracking = restartConceptDriftTracking;
        return this;
    }

    public boolean preScale() {
        return this.preScale;
    }

    public MatrixSketchingParameters setPreScale(boolean preScale) {
        this.preScale = preScale;
        return this;
    }

    public boolean isCausalExplain() {
        return causalExplain;
    }

    public MatrixSketchingParameters setCausalExplain(boolean causalExplain) {
        this.causalExplain = causalExplain;
        return this;
    }

    public MatrixSketchingParameters setAsCount(boolean isCount) {
        this.isCount = isCount;
        return this;
    }

    public boolean isCount() {
        return this.isCount;
    }

    public MatrixSketchingParameters setAsPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
        return this;
    }

    public boolean isPercentage() {
        return this.isPercentage;
    }

    public MatrixSketchingParameters setReportAsInteger(boolean reportAsInteger) {
        this.reportAsInteger = reportAsInteger;
        return this;
    }

    public boolean reportAsInteger() {
        return this.reportAsInteger;
    }

    public MatrixSketchingParameters setSuppressNegatives(boolean suppressNegatives) {
        this.suppressNegatives = suppressNegatives;
        return this;
    }

    public boolean isSuppressNegatives() {
        return this.suppressNegatives;
    }

    public MatrixSketchingParameters setUpdateOnQuery(boolean updateOnQuery) {
        this.updateOnQuery = updateOnQuery;
        return this;
    }

    public boolean updateOnQuery() {
        return this.updateOnQuery;
    }

    public int getCDIdentificationWindow() {
        return cdIdentificationWindow;
    }

    /**
     * Stores any int as given, zero and negatives included, even though the signature declares
     * MLException.
     */
    public MatrixSketchingParameters setCDIdentificationWindow(int cdIdentificationWindow) throws MLException {
        this.cdIdentificationWindow = cdIdentificationWindow;
        return this;
    }

    public int getLag() {
        return lag;
    }

    public MatrixSketchingParameters setLag(int lag) {
        this.lag = lag;
        return this;
    }

    public int getMinDataPointsForPCMCI() {
        return minDataPointsForPCMCI;
    }

    public MatrixSketchingParameters setMinDataPointsForPCMCI(int minDataPointsForPCMCI) {
        this.minDataPointsForPCMCI = minDataPointsForPCMCI;
        return this;
    }

    public double getCriterionValue() {
        return criterionValue;
    }

    /**
     * Rejects 0 and every negative value. For example, 0.5 is stored, while 0 or -2 throw
     * BAD_REQUEST and leave the previous value in place.
     */
    public MatrixSketchingParameters setCriterionValue(double criterionValue) throws MLException {
        if(criterionValue <= 0){
            throw new MLException(StatusCode.BAD_REQUEST, "Criterion value cannot be less than or equal to zero", null);
        }
        this.criterionValue = criterionValue;
        return this;
    }

    public double getConceptDriftTolerance() {
        return conceptDriftTolerance;
    }

    /**
     * Accepts only the half-open range (0, 1]. For example, 0.75 and 1 are stored, while 0, -0.1
     * and 1.2 each throw MLException.
     */
    public MatrixSketchingParameters setConceptDriftTolerance(double conceptDriftTolerance) throws MLException {
        if(conceptDriftTolerance <= 0){
            throw new MLException(StatusCode.BAD_REQUEST, "conceptDriftTolerance cannot be less than or equal to zero !", null);
        }

        // Runs only after the lower bound has passed, so a value is reported as too large only
        // when it is above zero.
        if(conceptDriftTolerance > 1){
            throw new MLException(StatusCode.BAD_REQUEST, "conceptDriftTolerance cannot be greater than 1 !", null);
        }

        this.conceptDriftTolerance = conceptDriftTolerance;
        return this;
    }

    public double getCausalThreshold() {
        return causalThreshold;
    }

    public MatrixSketchingParameters setCausalThreshold(double causalThreshold) {
        this.causalThreshold = causalThreshold;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MatrixSketchingParameters setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * Stores the id text as given. Nothing in this class checks that it names a real time zone.
     */
    public MatrixSketchingParameters setTimeZoneId(String timeZoneId) throws MLException {
        this.timeZoneId = timeZoneId;
        return this;
    }

    public List<String> getPastWeek() {
        return pastWeek;
    }

    /**
     * Assigns the reference, so passing null leaves pastWeek null. toJSON then hands that null to
     * Utils.getJSONArray.
     */
    public MatrixSketchingParameters setPastWeek(List<String> pastWeek) {
        this.pastWeek = pastWeek;
        return this;
    }

    public StreamingAnomalyDetector.MatrixSketchingType getSketchingAlgorithm() {
        return sketchingAlgorithm;
    }

    public MatrixSketchingParameters setSketchingAlgorithm(StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm) {
        this.sketchingAlgorithm = sketchingAlgorithm;
        return this;
    }

    public StreamingAnomalyDetector.MatrixSketchingCriterion getCriterion() {
        return criterion;
    }

    public MatrixSketchingParameters setCriterion(StreamingAnomalyDetector.MatrixSketchingCriterion criterion) {
        this.criterion = criterion;
        return this;
    }

    public StreamingAnomalyDetector.Granularity getCurrentGranularity() {
        return currentGranularity;
    }

    public MatrixSketchingParameters setCurrentGranularity(StreamingAnomalyDetector.Granularity currentGranularity) {
        this.currentGranularity = currentGranularity;
        return this;
    }

    /**
     * Returns the live set, so adding to or removing from it changes this object's granularities
     * directly.
     */
    public HashSet<StreamingAnomalyDetector.Granularity> getGranularities() {
        return granularities;
    }

    /**
     * Builds a fresh set from the array's strings, so earlier entries are dropped. Duplicates
     * collapse, and an empty array leaves an empty set. For example, ["STATIC","STATIC"] yields a
     * set of size one.
     */
    public MatrixSketchingParameters setGranularities(JSONArray granularities) {
        this.granularities = new HashSet<>();
        for(int eachGranularity=0;eachGranularity<granularities.length();eachGranularity++) {
            // Enum valueOf throws IllegalArgumentException for any name that is not a Granularity
            // constant. Entries added before the bad one stay in the new set, since it has already
            // replaced the old one.
            this.granularities.add(StreamingAnomalyDetector.Granularity.valueOf(granularities.getString(eachGranularity)));
        }
        return this;
    }

    public JSONArray getAttributeOrder() {
        return attributeOrder;
    }

    /**
     * Keeps the caller's array object itself, so later edits to that array change what toJSON
     * writes.
     */
    public MatrixSketchingParameters setAttributeOrder(JSONArray attributeOrder) {
        this.attributeOrder = attributeOrder;
        return this;
    }

    public String getModelIdForDataExport() {
        return modelIdForDataExport;
    }

    public MatrixSketchingParameters setModelIdForDataExport(String modelIdForDataExport) {
        this.modelIdForDataExport = modelIdForDataExport;
        return this;
    }

    public String getZuidForDataExport() {
        return zuidForDataExport;
    }

    public MatrixSketchingParameters setZuidForDataExport(String zuidForDataExport) {
        this.zuidForDataExport = zuidForDataExport;
        return this;
    }


    /**
     * None of the rpca getters or setters check ranges. Any double, negative ones included, is
     * stored as given.
     */
    public double getRpcaThreshold() {
        return rpcaThreshold;
    }

    public MatrixSketchingParameters setRpcaThreshold(double rpcaThreshold) {
        this.rpcaThreshold = rpcaThreshold;
        return this;
    }

    public double getRpcaFilterAnomaliesBelow() {
        return rpcaFilterAnomaliesBelow;
    }

    public MatrixSketchingParameters setRpcaFilterAnomaliesBelow(double rpcaFilterAnomaliesBelow) {
        this.rpcaFilterAnomaliesBelow = rpcaFilterAnomaliesBelow;
        return this;
    }

    public double getRpcaFilterUpperAnomaliesBelow() {
        return rpcaFilterUpperAnomaliesBelow;
    }

    public MatrixSketchingParameters setRpcaFilterUpperAnomaliesBelow(double rpcaFilterUpperAnomaliesBelow) {
        this.rpcaFilterUpperAnomaliesBelow = rpcaFilterUpperAnomaliesBelow;
        return this;
    }

    public double getRpcaFilterLowerAnomaliesBelow() {
        return rpcaFilterLowerAnomaliesBelow;
    }

    public MatrixSketchingParameters setRpcaFilterLowerAnomaliesBelow(double rpcaFilterLowerAnomaliesBelow) {
        this.rpcaFilterLowerAnomaliesBelow = rpcaFilterLowerAnomaliesBelow;
        return this;
    }


    /**
     * Returns the key set of the unmodifiable map. Callers can list the accepted JSON keys, but
     * adding or removing through it throws UnsupportedOperationException.
     */
    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    @Override
    public JSONObject toJSON() {
        // Writes every key that PARAMS_SETTER_MAP reads, with scalars turned into strings.
        // criterionValue goes in as null when it is 0 or less, and org.json's put with a null
        // value leaves the key out. The same happens when modelIdForDataExport or
        // zuidForDataExport is null. Enums are written by name(), so sketchingAlgorithm,
        // currentGranularity and criterion must be non-null here. granularities uses the set's own
        // toString, for example "[STATIC]", not JSON array text.
        return new JSONObject().put("deepExplain", String.valueOf(deepExplain)).put("retrain", String.valueOf(retrain))
                .put("querySyncWithGranularity", String.valueOf(querySyncWithGranularity)).put("customSplit", String.valueOf(customSplit))
                .put("driftInFeatureSpace", String.valueOf(driftInFeatureSpace)).put("restartConceptDriftTracking", String.valueOf(restartConceptDriftTracking))
                .put("preScale", String.valueOf(preScale)).put("causalExplain", String.valueOf(causalExplain)).put("isCount", String.valueOf(isCount))
                .put("isPercentage", String.valueOf(isPercentage)).put("reportAsInteger", String.valueOf(reportAsInteger)).put("suppressNegatives", String.valueOf(suppressNegatives))
                .put("cdIdentificationWindow", String.valueOf(cdIdentificationWindow)).put("lag", String.valueOf(lag)).put("minDataPointsForPCMCI", String.valueOf(minDataPointsForPCMCI))
                .put("criterionValue", criterionValue > 0 ? String.valueOf(criterionValue) : null).put("conceptDriftTolerance", String.valueOf(conceptDriftTolerance)).put("causalThreshold", String.valueOf(causalThreshold))
                .put("timestamp", String.valueOf(timestamp)).put("timeZoneId", timeZoneId).put("pastWeek", Utils.getJSONArray(pastWeek))
                .put("sketchingAlgorithm", sketchingAlgorithm.name()).put("currentGranularity", currentGranularity.name()).put("granularities",granularities.toString())
                .put("criterion", criterion.name()).put("attributeOrder", attributeOrder.toString()).put("updateOnQuery", String.valueOf(updateOnQuery))
                .put("modelIdForDataExport", modelIdForDataExport).put("zuidForDataExport", zuidForDataExport);
    }
}
