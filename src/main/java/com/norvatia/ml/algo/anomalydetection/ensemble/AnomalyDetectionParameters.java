/*
 * Holds the ensemble options with their defaults, fills them from a request and writes them back
 * as a JSON object of strings. A table maps each accepted parameter name to a setter that parses
 * its text. The JSON constructor hands the table to setCustomAlgorithmParamValues in the
 * superclass, and getParametersName exposes its key set, so a parameter is accepted by name only
 * once it has an entry in the table. Every setter returns this, so settings can be chained.
 */
package com.norvatia.ml.algo.anomalydetection.ensemble;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters of the ensemble anomaly detection: how RPCA treats each attribute and how matrix
 * sketching decides which points are anomalous.
 */
public class AnomalyDetectionParameters extends AlgorithmParameters {

    /**
     * Field initializers run before either constructor body, so these defaults hold for every
     * option that no setter call changes.
     */
    private boolean doADFT = false;
    private boolean forceDiff = false;
    private boolean isCount = false;
    private boolean isPercentage = false;
    private boolean reportAsInteger = false;
    private boolean suppressNegatives = false;
    /**
     * The default 0 is a value that setCriterionValue itself refuses, so 0 remains only while that
     * setter has never been called.
     */
    private double criterionValue = 0;
    private StreamingAnomalyDetector.MatrixSketchingCriterion criterion = StreamingAnomalyDetector.MatrixSketchingCriterion.AUTO_SET_THRESHOLD;
    private JSONArray attributeOrder = new JSONArray();

    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static {
        // The capacity of 9 matches the nine entries. Boolean.parseBoolean gives false for any
        // text but "true" in any letter case, so "yes" or "1" silently means false rather than
        // failing.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(9);
        tempReferenceMap.put("doADFT", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setDoADFT(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("forceDiff", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setForceDiff(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        // Text that is not a number fails in Double.parseDouble before the setter runs; a number
        // such as "0" or "-2" is then refused by setCriterionValue.
        tempReferenceMap.put("criterionValue", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setCriterionValue(Double.parseDouble(paramValue)));
        // Enum valueOf needs the exact constant name, such as "PERCENTAGE"; any other text,
        // including lower case, throws IllegalArgumentException.
        tempReferenceMap.put("criterion", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setCriterion(StreamingAnomalyDetector.MatrixSketchingCriterion.valueOf(paramValue)));
        // The value is parsed as JSON array text, for example ["cpu","memory"]; malformed text
        // throws JSONException from the org.json parser.
        tempReferenceMap.put("attributeOrder", (algoParamObj, paramValue) -> ((AnomalyDetectionParameters) algoParamObj).setAttributeOrder(new JSONArray(paramValue)));
        // The wrapping makes the shared static table read-only, and the key set that
        // getParametersName returns is read-only with it.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public AnomalyDetectionParameters() {
    }

    public AnomalyDetectionParameters(JSONObject algorithmParamsJson) throws MLException {
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    public boolean doADFT() {
        return doADFT;
    }

    public AnomalyDetectionParameters setDoADFT(boolean doADFT) {
        this.doADFT = doADFT;
        return this;
    }

    public boolean isForceDiff() {
        return forceDiff;
    }

    public AnomalyDetectionParameters setForceDiff(boolean forceDiff) {
        this.forceDiff = forceDiff;
        return this;
    }

    public boolean isCount() {
        return isCount;
    }

    public AnomalyDetectionParameters setAsCount(boolean isCount) {
        this.isCount = isCount;
        return this;
    }

    public boolean isPercentage() {
        return isPercentage;
    }

    public AnomalyDetectionParameters setAsPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
        return this;
    }

    public boolean reportAsInteger() {
        return reportAsInteger;
    }

    public AnomalyDetectionParameters setReportAsInteger(boolean reportAsInteger) {
        this.reportAsInteger = reportAsInteger;
        return this;
    }

    public boolean isSuppressNegatives() {
        return suppressNegatives;
    }

    public AnomalyDetectionParameters setSuppressNegatives(boolean suppressNegatives) {
        this.suppressNegatives = suppressNegatives;
        return this;
    }

    public double getCriterionValue() {
        return criterionValue;
    }

    /**
     * Only strictly positive values pass; 0 or a negative value throws MLException with
     * BAD_REQUEST and leaves the stored value as it was.
     */
    public AnomalyDetectionParameters setCriterionValue(double criterionValue) throws MLException {
        if (criterionValue <= 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Criterion value cannot be less than or equal to zero", null);
        }
        this.criterionValue = criterionValue;
        return this;
    }

    public StreamingAnomalyDetector.MatrixSketchingCriterion getCriterion() {
        return criterion;
    }

    /**
     * There is no null check here, while toJSON calls criterion.name(), so the criterion must be
     * non-null by the time toJSON runs.
     */
    public AnomalyDetectionParameters setCriterion(StreamingAnomalyDetector.MatrixSketchingCriterion criterion) {
        this.criterion = criterion;
        return this;
    }

    public JSONArray getAttributeOrder() {
        return attributeOrder;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to it show here; toJSON calls
     * toString on it and so needs it non-null.
     */
    public AnomalyDetectionParameters setAttributeOrder(JSONArray attributeOrder) {
        this.attributeOrder = attributeOrder;
        return this;
    }

    @Override
    public JSONObject toJSON() {
        // Every value is written as a string, so true becomes "true" and a criterionValue of 2.5
        // becomes "2.5"; attributeOrder goes in as its JSON text, a string, not a nested array.
        // The keys are the same names the setter table accepts.
        return new JSONObject().put("doADFT", String.valueOf(doADFT)).put("forceDiff", String.valueOf(forceDiff))
                .put("isCount", String.valueOf(isCount)).put("isPercentage", String.valueOf(isPercentage))
                .put("reportAsInteger", String.valueOf(reportAsInteger)).put("suppressNegatives", String.valueOf(suppressNegatives))
                .put("criterionValue", String.valueOf(criterionValue)).put("criterion", criterion.name())
                .put("attributeOrder", attributeOrder.toString());
    }
}
