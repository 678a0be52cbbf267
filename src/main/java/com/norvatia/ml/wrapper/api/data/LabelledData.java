/*
 * Holds training feature rows with one target per row, and the rows to predict; the lists are
 * stored and returned as passed, so a caller's later changes show through.
 */
package com.norvatia.ml.wrapper.api.data;

import java.util.ArrayList;

/** Feature rows with their target, and the rows to predict. */
public class LabelledData extends Data {

    private final ArrayList<ArrayList<Double>> features;
    private final ArrayList<Double> target;
    private final ArrayList<ArrayList<Double>> queryPoints;

    public LabelledData(ArrayList<ArrayList<Double>> features, ArrayList<Double> target, ArrayList<ArrayList<Double>> queryPoints) {
        this.features = features;
        this.target = target;
        // A null query list becomes an empty one, so getQueryPoints never returns null; features
        // and target are kept as given, null included.
        this.queryPoints = queryPoints == null ? new ArrayList<>() : queryPoints;
    }

    public ArrayList<ArrayList<Double>> getFeatures() {
        return features;
    }

    public ArrayList<Double> getTarget() {
        return target;
    }

    public ArrayList<ArrayList<Double>> getQueryPoints() {
        return queryPoints;
    }
}
