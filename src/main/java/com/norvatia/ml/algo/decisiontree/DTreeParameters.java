/*
 * Holds the decision-tree settings: minimum split size, maximum depth and target type, which
 * default to 2, 100 and ORDINAL. They can be filled from JSON by name through a static table of
 * setter lambdas. The JSON constructor hands that table to the inherited
 * setCustomAlgorithmParamValues. toJSON writes the three values back as strings under the same
 * keys the table reads.
 */
package com.norvatia.ml.algo.decisiontree;

import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder.TargetType;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DTreeParameters extends AlgorithmParameters {
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    private int minSampleSplit = 2;
    private int maxDepth = 100;
    private TargetType targetType = TargetType.ORDINAL;

    static {
        final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>();
        // Integer.parseInt throws NumberFormatException on non-numeric text. A parsed number still
        // goes through the setter's range check.
        tempReferenceMap.put("minSampleSplit", (algoParamObj, paramValue) -> ((DTreeParameters) algoParamObj).setMinSampleSplit(Integer.parseInt(paramValue)));
        tempReferenceMap.put("maxDepth", (algoParamObj, paramValue) -> ((DTreeParameters) algoParamObj).setMaxDepth(Integer.parseInt(paramValue)));
        // Enum valueOf needs the exact, case-sensitive constant name and throws
        // IllegalArgumentException for any other text.
        tempReferenceMap.put("targetType", (algoParamObj, paramValue) -> ((DTreeParameters) algoParamObj).setTargetType(TargetType.valueOf(paramValue)));

        // The map is unmodifiable, so the key set returned by getParametersName cannot be altered
        // by callers.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public DTreeParameters() {
    }

    public DTreeParameters(JSONObject algorithmParamsJson) throws MLException {
        this.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }


    public JSONObject toJSON() {
        return new JSONObject().put("minSampleSplit", String.valueOf(this.minSampleSplit))
                .put("maxDepth", String.valueOf(this.maxDepth))
                .put("targetType", String.valueOf(this.targetType));
    }

    public int getMinSampleSplit() {
        return minSampleSplit;
    }

    public DTreeParameters setMinSampleSplit(int minSampleSplit) throws MLException {
        // Zero and negative values are rejected with BAD_REQUEST, and 1 is the smallest value
        // accepted. Both numeric setters return this so that calls can be chained.
        if (minSampleSplit < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, " Minimum sample split cannot be less than one ! ", null);
        }
        this.minSampleSplit = minSampleSplit;
        return this;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public DTreeParameters setMaxDepth(int maxDepth) throws MLException {
        if (maxDepth < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, " Maximum depth cannot be less than one ! ", null);
        }
        this.maxDepth = maxDepth;
        return this;
    }
    
    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public DTreeParameters setTargetType(TargetType targetType) {
        this.targetType = targetType;
        return this;
    }
}
