/*
 * Runs the matrix-sketching trainer, query and executor against Redis-stored models, using the row
 * builders and the sent helper of MatrixSketchingTest. Each threshold criterion must flag batch
 * row 3 and explain it on attribute 1; one-call detection on a matrix and on nested lists must
 * give the same single index; a model trained with export ids can be read back column by column;
 * and the ensemble detector must explain spikes in one column and in three.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTest.queryRows;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTest.rows;
import static com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.ensemble.AnomalyDetectionExecutor;
import com.norvatia.ml.algo.anomalydetection.ensemble.AnomalyDetectionParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MatrixSketchingExecutorTest {

    /**
     * Parses CSV rows with the detector's own parser, so the matrix holds the numbers the
     * row-based calls would read.
     */
    static double[][] matrix(List<String> rows) throws MLException {
        return StreamingAnomalyDetector.getDataMatrix(rows);
    }

    @Test
    void eachThresholdCriterionFlagsTheBrokenRow() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1", "mx-criteria");
        new MatrixSketchingTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(0, 200))), new MatrixSketchingParameters(), Storage.REDIS);
        // Four criteria: the manual one gets a threshold of 0.5 and the percentage one a value of
        // 0.2, the other two get no value.
        for (JSONObject criterion : List.of(new JSONObject().put("criterion", "AUTO_SET_THRESHOLD"),
                new JSONObject().put("criterion", "CUSTOM_AUTO_SET_THRESHOLD"),
                new JSONObject().put("criterion", "MANUALLY_SET_THRESHOLD").put("criterionValue", 0.5),
                new JSONObject().put("criterion", "PERCENTAGE").put("criterionValue", 0.2))) {
            // updateOnQuery is set to false on each criterion, so the loop's passes all query the
            // model as trained rather than one changed by an earlier pass.
            JSONObject result = sent(new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData(queryRows(200))),
                    new MatrixSketchingParameters(criterion.put("updateOnQuery", false)), Storage.REDIS));
            assertTrue(result.getJSONArray("anomalyIndices").toList().contains(3), criterion + " " + result);
            assertTrue(result.getJSONObject("explanation").getJSONObject("3").has("1"), criterion + " " + result);
        }
        // The same training and query rows passed straight to the executor with default parameters
        // must also flag index 3.
        JSONObject perRow = new MatrixSketchingQueryResult(new MatrixSketchingExecutor().executeAlgorithm(rows(0, 200), queryRows(200),
                new MatrixSketchingParameters())).json;
        assertTrue(perRow.getJSONArray("anomalyIndices").toList().contains(3), perRow.toString());
    }

    @Test
    void detectsInOneCallOnAMatrixAndOnRows() throws MLException {
        List<String> data = rows(0, 120);
        // With 120 training rows ahead of the query rows, the query batch's index 3 becomes
        // overall index 123, the only index both calls may return.
        data.addAll(queryRows(120));
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("criterion", "PERCENTAGE").put("criterionValue", 0.01));
        assertEquals(List.of(123), new MatrixSketchingQueryResult(new MatrixSketchingExecutor().executeAlgorithm(matrix(data), parameters)).anomalies());
        // Boxes each matrix row into a list of Doubles to reach the list-of-lists overload with
        // identical numbers.
        List<List<Double>> lists = Arrays.stream(matrix(data)).map(row -> Arrays.stream(row).boxed().collect(Collectors.toList())).collect(Collectors.toList());
        assertEquals(List.of(123), new MatrixSketchingQueryResult(new MatrixSketchingExecutor().executeAlgorithm(lists, parameters)).anomalies());
    }

    @Test
    void exportsTheKeptPointsOfARedisModel() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1", "mx-export");
        // The export model and user ids equal those of the key the trainer stores under, so the
        // execute call below reads this very model.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("deepExplain", true)
                .put("attributeOrder", new JSONArray(List.of("a", "b", "c"))).put("modelIdForDataExport", "mx-export").put("zuidForDataExport", "user1"));
        new MatrixSketchingTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(0, 50))), parameters, Storage.REDIS);
        // Given no data, execute returns the stored points per attribute name; column b must hold
        // all 50 trained values in row order, its last equal to row 49's second field.
        JSONObject export = new MatrixSketchingExecutor().execute(null, parameters, "matrixsketching").toJSON().getJSONObject(0);
        assertEquals(50, export.getJSONArray("b").length());
        assertEquals(Double.parseDouble(rows(0, 50).get(49).split(",")[1]), export.getJSONArray("b").getDouble(49), 1e-9);
    }

    @Test
    void ensembleExplainsOneAndSeveralColumns() throws MLException {
        // Sixty points of a period-12 sine around 100 with a ripple that repeats every 3 steps,
        // then one spike to 400 at t = 50.
        double[][] single = new double[60][1];
        for (int t = 0; t < 60; t++) {
            single[t][0] = 100 + 10 * Math.sin(2 * Math.PI * t / 12) + (t % 3) * 0.2;
        }
        single[50][0] = 400;
        // Reparsed from its text, so the checks read the serialised form of the result.
        JSONObject one = new JSONArray(new AnomalyDetectionExecutor().executeAlgorithm(single, new AnomalyDetectionParameters()).toJSON().toString()).getJSONObject(0);
        // The spike must be explained on column 0 as a Rise, and one expected value must come back
        // per input row.
        assertTrue(one.getJSONObject("explanation").getJSONObject("50").getJSONObject("0").has("Rise"), one.toString());
        assertEquals(60, one.getJSONArray("expectedValues").length());

        List<String> data = rows(0, 120);
        data.addAll(queryRows(120));
        JSONObject several = new JSONArray(new AnomalyDetectionExecutor().executeAlgorithm(matrix(data),
                new AnomalyDetectionParameters(new JSONObject().put("criterion", "PERCENTAGE").put("criterionValue", 0.01))).toJSON().toString()).getJSONObject(0);
        // With three columns, row 123 is explained and the standard deviations and each row of
        // expected values hold one entry per column.
        assertTrue(several.getJSONObject("explanation").has("123"), several.toString());
        assertEquals(3, several.getJSONArray("stdevVector").length());
        assertEquals(3, several.getJSONArray("expectedValues").getJSONArray(0).length());
    }

    /** The anomaly indices of a matrix-sketching result, as a caller reads them. */
    static final class MatrixSketchingQueryResult {
        /**
         * The result in the form the sent helper gives it.
         */
        final JSONObject json;

        MatrixSketchingQueryResult(QueryResult result) {
            this.json = sent(result);
        }

        /**
         * Copies the anomaly indices into a new list, so assertEquals can compare them with
         * List.of.
         */
        List<Object> anomalies() {
            return new ArrayList<>(json.getJSONArray("anomalyIndices").toList());
        }
    }
}
