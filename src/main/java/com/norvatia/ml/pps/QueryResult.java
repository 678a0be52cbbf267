package com.norvatia.ml.pps;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result class for PPS
 *
 */
public class QueryResult implements QueryResponse {

    /**
     * Holds the PPS matrix and a JSON record of the evaluations that could not be computed.
     */
    private double[][] ppsMatrix = null;
    private JSONObject failedEvaluations = null;

    public QueryResult(double[][] ppsMatrix, JSONObject failedEvaluations) {
        // Both are stored as given, without copying.
        this.ppsMatrix = ppsMatrix;
        this.failedEvaluations = failedEvaluations;
    }

    /**
     * Obtains the PPS Matrix
     * @return PPS matrix
     */
    public double[][] getPPSMatrix() {
        return ppsMatrix;
    }

    protected QueryResult setPPSMatrix(double[][] ppsMatrix) {
        this.ppsMatrix = ppsMatrix;
        return this;
    }

    /**
     * Obtains the variables whose PPS values could not be obtained
     * @return variables whose PPS values could not be obtained in JSON format
     */
    public JSONObject getFailedEvaluations() {
        return failedEvaluations;
    }

    protected QueryResult setFailedEvaluations(JSONObject failedEvaluations) {
        this.failedEvaluations = failedEvaluations;
        return this;
    }

    @Override
    public JSONArray toJSON() {
        // Returns a two-element array: the matrix under "ppsMatrix" first, then
        // "failedEvaluations". A null failedEvaluations makes org.json leave the second object
        // empty.
        return new JSONArray()
                .put(new JSONObject().put("ppsMatrix", JsonConverstionUtils.twoDAarraytoJson(ppsMatrix)))
                .put(new JSONObject().put("failedEvaluations", failedEvaluations));
    }
}
