/*
 * Holds the settings for a PPS run: the cross-validation fold count, which column indices are
 * numerical or categorical, and the MAE and F1 score types, each with a setter that returns this
 * for chaining. A static table maps each parameter name to a lambda that parses a string value and
 * calls the matching setter. The JSON constructor passes that table to the inherited
 * setCustomAlgorithmParamValues, and toJSON writes the same names back as strings.
 */
package com.norvatia.ml.pps;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class PPSParameters extends AlgorithmParameters {

    /**
     * Defaults to 4; the setter refuses anything below 2.
     */
    private int crossValidationFolds = 4;
    private int[] numericalIndices = null, categoricalIndices = null;
    private PPS.MAE_ScoreType maeScoreType = PPS.MAE_ScoreType.MEAN;
    private PPS.F1_ScoreType f1ScoreType = PPS.F1_ScoreType.RANDOMLY_SHUFFLED;


    /**
     * Each lambda casts its target to PPSParameters, so the table only applies to instances of
     * this class; Integer.parseInt and enum valueOf throw on text they cannot parse.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static {
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>();
        tempReferenceMap.put("crossValidationFolds", (algoParamObj, paramValue) -> ((PPSParameters) algoParamObj).setCrossValidationFolds(Integer.parseInt(paramValue)));
        tempReferenceMap.put("numericalIndices", (algoParamObj, paramValue) -> ((PPSParameters) algoParamObj).setNumericalIndices(paramValue));
        tempReferenceMap.put("categoricalIndices", (algoParamObj, paramValue) -> ((PPSParameters) algoParamObj).setCategoricalIndices(paramValue));
        tempReferenceMap.put("maeScoreType", (algoParamObj, paramValue) -> ((PPSParameters) algoParamObj).setMAEScoreType(PPS.MAE_ScoreType.valueOf(paramValue)));
        tempReferenceMap.put("f1ScoreType", (algoParamObj, paramValue) -> ((PPSParameters) algoParamObj).setF1ScoreType(PPS.F1_ScoreType.valueOf(paramValue)));

        // Wrapped read-only so the key set handed out by getParametersName cannot change which
        // names are accepted.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public PPSParameters() {}

    public PPSParameters(JSONObject algorithmParamsJson) throws MLException {
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public int getCrossValidationFolds() {
        return crossValidationFolds;
    }

    public PPSParameters setCrossValidationFolds(int crossValidationFolds) throws MLException {
        // A value of 1 or less throws BAD_REQUEST and leaves the field unchanged.
        if (crossValidationFolds <= 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "Number of cross-validation folds should be atleast 2", null);
        }
        this.crossValidationFolds = crossValidationFolds;
        return this;
    }

    public int[] getNumericalIndices() {
        return numericalIndices;
    }

    public PPSParameters setNumericalIndices(int[] numericalIndices) {
        this.numericalIndices = numericalIndices;
        return this;
    }

    public PPSParameters setNumericalIndices(String numericalIndices) {
        // Whitespace is stripped before splitting, so " 0, 2 ,3" becomes [0, 2, 3]; an empty
        // string leaves one empty token, which Integer.parseInt rejects with
        // NumberFormatException.
        this.numericalIndices = Arrays.stream(numericalIndices.replaceAll("\\s+","").split(","))
                .mapToInt(i -> Integer.parseInt(i)).toArray();
        return this;
    }

    public int[] getCategoricalIndices() {
        return categoricalIndices;
    }

    public PPSParameters setCategoricalIndices(int[] categoricalIndices) {
        this.categoricalIndices = categoricalIndices;
        return this;
    }

    public PPSParameters setCategoricalIndices(String categoricalIndices) {
        // Parsed the same way as the numerical indices, e.g. "1,4" becomes [1, 4].
        this.categoricalIndices = Arrays.stream(categoricalIndices.replaceAll("\\s+","").split(","))
                .mapToInt(i -> Integer.parseInt(i)).toArray();
        return this;
    }

    public PPS.MAE_ScoreType getMAEScoreType() {
        return maeScoreType;
    }

    public PPSParameters setMAEScoreType(PPS.MAE_ScoreType maeScoreType) {
        this.maeScoreType = maeScoreType;
        return this;
    }

    public PPS.F1_ScoreType getF1ScoreType() {
        return f1ScoreType;
    }

    public PPSParameters setF1ScoreType(PPS.F1_ScoreType f1ScoreType) {
        this.f1ScoreType = f1ScoreType;
        return this;
    }

    public static Set<String> getParametersName () {
        // These are the names the JSON constructor accepts.
        return PARAMS_SETTER_MAP.keySet();
    }

    @Override
    public JSONObject toJSON() {
        // Every value is written as a string and index arrays are joined by commas, e.g. [0, 2]
        // becomes "0,2"; org.json drops a key whose value is null, so unset index arrays are left
        // out.
        return new JSONObject()
                .put("crossValidationFolds", String.valueOf(crossValidationFolds))
                .put("numericalIndices", numericalIndices == null ? null : Arrays.stream(numericalIndices).mapToObj(String::valueOf).collect(Collectors.joining(",")))
                .put("categoricalIndices", categoricalIndices == null ? null : Arrays.stream(categoricalIndices).mapToObj(String::valueOf).collect(Collectors.joining(",")))
                .put("maeScoreType", String.valueOf(maeScoreType))
                .put("f1ScoreType", String.valueOf(f1ScoreType));
    }

}
