/*
 * Computes a predictive power score matrix over generated rows holding three numeric columns and
 * one categorical column, under both the MEAN and the MEDIAN baseline. It also checks that
 * parameter JSON round-trips, that stratified folds work with negative labels, and that the index
 * lists must cover every column.
 */
package com.norvatia.ml.pps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PPSTest {

    /** Columns: x, y = x squared (told by x), a colour told by x, and noise that tells nothing. */
    static FormatFlexibleData rows() {
        List<String> rows = new ArrayList<>();
        // The fixed seed keeps the noise column, with values 0 to 12, the same on every run.
        Random noise = new Random(7);
        for (int i = 0; i < 60; i++) {
            // The sixty rows repeat x from 0 to 19 three times; the colour is low below 10 and
            // high from 10 up.
            int x = i % 20;
            rows.add(x + "," + (x * x) + "," + (x < 10 ? "low" : "high") + "," + noise.nextInt(13));
        }
        return new FormatFlexibleData(rows);
    }

    @Test
    void scoresHowWellEachColumnPredictsAnother() throws MLException {
        for (String baseline : List.of("MEAN", "MEDIAN")) {
            PPSParameters parameters = new PPSParameters(new JSONObject().put("numericalIndices", "0,1,3")
                    .put("categoricalIndices", "2").put("maeScoreType", baseline));
            // Each inner array of the matrix is read as one predicted column, with entry 0 as the
            // score that uses x as the predictor.
            JSONArray matrix = new PPS(rows(), parameters).ppsMatrix(false).toJSON().getJSONObject(0).getJSONArray("ppsMatrix");
            assertTrue(matrix.getJSONArray(1).getDouble(0) > 0.8, baseline + ": x predicts y");
            assertTrue(matrix.getJSONArray(2).getDouble(0) > 0.8, baseline + ": x predicts the colour");
            assertTrue(matrix.getJSONArray(3).getDouble(0) < 0.2, baseline + ": x does not predict noise");
        }
    }

    @Test
    void parametersReloadAndNegativeLabelsKeepTheirClasses() throws MLException {
        // Parameters written by toJSON must load back with the same numerical indices.
        PPSParameters reloaded = new PPSParameters(new PPSParameters(new JSONObject().put("numericalIndices", "0,1,3")
                .put("categoricalIndices", "2")).toJSON());
        assertEquals(List.of(0, 1, 3), java.util.Arrays.stream(reloaded.getNumericalIndices()).boxed().toList());
        // Default parameters must survive the same round trip without throwing.
        new PPSParameters(new PPSParameters().toJSON());

        int[] labels = {-1, 0, 1, -1, 0, 1};
        CrossValidation folds = new CrossValidation().stratified_kFold(labels, 2);
        // stratified_kFold must leave the labels array unchanged, including its negative values.
        assertEquals(List.of(-1, 0, 1, -1, 0, 1), java.util.Arrays.stream(labels).boxed().toList());
        List<Integer> tested = new ArrayList<>();
        for (int[] fold : folds.getTestIndices()) {
            java.util.Arrays.stream(fold).forEach(tested::add);
        }
        // The sorted test indices equal 0 to 5, which shows each row is tested exactly once across
        // the folds.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), tested.stream().sorted().toList());
    }

    @Test
    void refusesIndicesThatDoNotCoverEveryColumn() {
        // Column 3 is in neither index list, so building PPS fails with BAD_REQUEST.
        MLException uncovered = assertThrows(MLException.class, () -> new PPS(rows(),
                new PPSParameters(new JSONObject().put("numericalIndices", "0,1").put("categoricalIndices", "2"))));
        assertEquals(StatusCode.BAD_REQUEST, uncovered.getStatusCode());
    }
}
