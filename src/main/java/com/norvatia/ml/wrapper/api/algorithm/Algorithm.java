/*
 * Maps each algorithm to the lowercase name that requests use. getAlgorithm scans every constant
 * for an exact, case-sensitive match and raises a bad request when none matches.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

/** The algorithms that keep models, by the name a request gives. */
public enum Algorithm {
    AD("ad"),
    MATRIX_SKETCHING("matrixsketching"),
    DERIVED_QUANTITIES("derivedquantities"),
    DECISION_TREE("decisiontree"),
    RANDOM_FOREST("randomforest"),
    CREDIT_LIMIT("creditlimit"),
    FORECAST("forecast"),
    MACHINE_FAILURE("machinefailure");

    private final String name;

    Algorithm(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Algorithm getAlgorithm(String name) throws MLException {
        for (Algorithm algorithm : values()) {
            // This compares the name field, not Enum.name(): "forecast" finds FORECAST, but
            // "FORECAST" or null finds nothing and ends in the exception below.
            if (algorithm.name.equals(name)) {
                return algorithm;
            }
        }
        throw new MLException(StatusCode.BAD_REQUEST, "Unknown algorithm " + name, null);
    }
}
