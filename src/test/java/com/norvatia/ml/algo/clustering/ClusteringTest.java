/*
 * Tests KMeansPPAlgorithm (scale-based and behaviour-based), KModes and KPrototypes on small
 * generated data whose groups are known, reading each response as a caller would through sent.
 * Labels are checked by position, since the generated rows either interleave their groups or keep
 * them in blocks. Other tests pin the size-weighted performance metrics to worked values. They
 * also check that cluster counts the data cannot support are refused with BAD_REQUEST within a
 * time limit, and that a KModes instance and parameter object can be reused.
 */
package com.norvatia.ml.algo.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.clustering.kmeansplusplus.KMeansPPAlgorithm;
import com.norvatia.ml.algo.clustering.kmeansplusplus.KMeansPPParameters;
import com.norvatia.ml.algo.clustering.kmeansplusplus.PerformanceMetrics;
import com.norvatia.ml.algo.clustering.kmodes.KModes;
import com.norvatia.ml.algo.clustering.kmodes.KModesParameters;
import com.norvatia.ml.algo.clustering.kprototypes.KPrototypeParameters;
import com.norvatia.ml.algo.clustering.kprototypes.KPrototypes;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ClusteringTest {

    /** Three groups of numeric rows around (0,0), (10,10) and (0,20), ten rows each, interleaved. */
    static List<String> threeGroups() {
        return groups(new double[][]{{0, 0}, {10, 10}, {0, 20}});
    }

    /** Ten rows around each centre, interleaved. */
    static List<String> groups(double[][] centres) {
        List<String> rows = new ArrayList<>();
        // Rows interleave the groups, so row r belongs to centre r % centres.length. The offsets
        // (i % 3) * 0.3 and (i % 4) * 0.2 keep each group within 0.6 by 0.6 of its centre.
        for (int i = 0; i < 10; i++) {
            for (double[] centre : centres) {
                rows.add((centre[0] + (i % 3) * 0.3) + "," + (centre[1] + (i % 4) * 0.2));
            }
        }
        return rows;
    }

    /** True when rows of one group share a label and the groups' labels differ. */
    static void assertThreeGroupsFound(JSONArray labels) {
        // Rows 0 to 2 are one from each of the three groups, so every later row must match the
        // label of row r % 3.
        for (int row = 3; row < labels.length(); row++) {
            assertEquals(labels.getInt(row % 3), labels.getInt(row), "row " + row);
        }
        assertNotEquals(labels.getInt(0), labels.getInt(1));
        assertNotEquals(labels.getInt(1), labels.getInt(2));
        assertNotEquals(labels.getInt(0), labels.getInt(2));
    }

    /** The first result object as a caller receives it, written out and read back. */
    static JSONObject sent(QueryResponse response) {
        return new JSONArray(response.toJSON().toString()).getJSONObject(0);
    }

    @Test
    void scaleBasedClusteringFindsTheGroups() throws MLException {
        JSONObject given = sent(KMeansPPAlgorithm.getScaleBasedCluster(new FormatFlexibleData(threeGroups()),
                new KMeansPPParameters(new JSONObject().put("clustersCount", 3))));
        assertThreeGroupsFound(given.getJSONArray("clusterIndex"));
        assertEquals(3, given.getJSONArray("clusters").length());

        // The same data goes through the List overload, with the count chosen by the CH index
        // search up to 8 instead of being given.
        JSONObject searched = sent(KMeansPPAlgorithm.getScaleBasedCluster(threeGroups(),
                new KMeansPPParameters().setChIndexBasedOptimalK(true).setkMax(8)));
        assertThreeGroupsFound(searched.getJSONArray("clusterIndex"));

        // The centres lie on one line out of order, so ordering clusters by distance renumbers
        // them. Each row's label must still point to the cluster whose index list holds that row.
        List<String> line = groups(new double[][]{{0, 0}, {50, 0}, {20, 0}, {5, 0}});
        JSONObject ordered = sent(KMeansPPAlgorithm.getScaleBasedCluster(line,
                new KMeansPPParameters().setClustersCount(4).setOrderClustersByDistance(true)));
        JSONArray labels = ordered.getJSONArray("clusterIndex");
        for (int row = 0; row < line.size(); row++) {
            JSONArray members = ordered.getJSONArray("clusters").getJSONObject(labels.getInt(row)).getJSONArray("index");
            assertTrue(members.toList().contains(row), "cluster " + labels.getInt(row) + " holds row " + row);
        }
    }

    @Test
    void performanceMetricsWeighClustersBySize() throws MLException {
        // Without normalisation the two clusters are the four points around (1,1) and the two
        // around (11,11), and the overall mean is 13/3 in each column. In the first column the
        // between sum of squares is 4(1 - 13/3)² + 2(11 - 13/3)² = 400/9 + 800/9 = 400/3. Over
        // both columns it is 800/3 and the within sum is 12, so the CH index is (800/3 / 1) / (12
        // / 4) = 800/9.
        List<String> rows = List.of("0,0", "2,2", "0,0", "2,2", "10,10", "12,12");
        for (PerformanceMetrics.PerformanceIndicator indicator : List.of(PerformanceMetrics.PerformanceIndicator.ALL,
                PerformanceMetrics.PerformanceIndicator.ANOVA, PerformanceMetrics.PerformanceIndicator.CHINDEX)) {
            JSONObject result = sent(KMeansPPAlgorithm.getScaleBasedCluster(rows, new KMeansPPParameters().setClustersCount(2)
                    .setCalculatePerformanceMetrics(true).setNormalize(false).setPerformanceIndicator(indicator)));
            // ALL is checked for both values, ANOVA only for the between sum of squares, and
            // CHINDEX only for the CH index.
            if (indicator != PerformanceMetrics.PerformanceIndicator.CHINDEX) {
                assertEquals(400 / 3.0, result.getJSONArray("betweenSumOfSquares").getDouble(0), 1e-6, indicator + " " + result);
            }
            if (indicator != PerformanceMetrics.PerformanceIndicator.ANOVA) {
                assertEquals(800 / 9.0, result.getDouble("chIndex"), 1e-6, indicator + " " + result);
            }
        }
        // Setting kMax to 2 caps the search at two clusters, so the result must have two even
        // though the data holds three groups. The search must also finish within 20 seconds.
        JSONObject searched = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> sent(KMeansPPAlgorithm.getScaleBasedCluster(threeGroups(),
                new KMeansPPParameters().setChIndexBasedOptimalK(true).setkMax(2))));
        assertEquals(2, searched.getJSONArray("clusters").length(), searched.toString());
    }

    @Test
    void incrementalPassSplitsDistantGroups() throws MLException {
        // Only the first three rows, one from each group, are compared, and only neighbouring
        // pairs of them.
        JSONObject result = sent(KMeansPPAlgorithm.getScaleBasedCluster(threeGroups(), new KMeansPPParameters()));
        JSONArray labels = result.getJSONArray("clusterIndex");
        assertEquals(30, labels.length());
        assertNotEquals(labels.getInt(0), labels.getInt(1));
        assertNotEquals(labels.getInt(1), labels.getInt(2));
    }

    @Test
    void behaviourBasedClusteringGroupsRowsOfTheSameShape() throws MLException {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // Each row kind keeps one shape at growing scales: even rows stay flat and then jump,
            // while odd rows start high and then drop. The behaviour-based labels must therefore
            // follow row parity.
            rows.add(i + "," + i + "," + 10 * i);
            rows.add(10 * i + "," + i + "," + i);
        }
        JSONArray labels = sent(KMeansPPAlgorithm.getBehaviourBasedCluster(new FormatFlexibleData(rows),
                new KMeansPPParameters().setClustersCount(2))).getJSONArray("clusterIndex");
        for (int row = 2; row < labels.length(); row++) {
            assertEquals(labels.getInt(row % 2), labels.getInt(row));
        }
        assertNotEquals(labels.getInt(0), labels.getInt(1));
    }

    @Test
    void refusesAsManyClustersAsRows() throws MLException {
        // Asking for thirty clusters from thirty rows is refused.
        MLException tooMany = assertThrows(MLException.class, () -> KMeansPPAlgorithm.getScaleBasedCluster(threeGroups(),
                new KMeansPPParameters().setClustersCount(30)));
        assertEquals(StatusCode.BAD_REQUEST, tooMany.getStatusCode());
        List<String> twoPoints = new ArrayList<>();
        List<String> twoPatterns = new ArrayList<>();
        // Each list holds only two distinct rows, ten times over, so three clusters cannot be
        // formed. The timeouts make the test fail rather than hang if either algorithm keeps
        // searching.
        for (int i = 1; i <= 10; i++) {
            twoPoints.addAll(List.of("1,2", "5,9"));
            twoPatterns.addAll(List.of("1,1,10", "10,1,1"));
        }
        KMeansPPParameters three = new KMeansPPParameters().setClustersCount(3);
        MLException fewPoints = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(MLException.class,
                () -> KMeansPPAlgorithm.getScaleBasedCluster(twoPoints, three)));
        MLException fewPatterns = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(MLException.class,
                () -> KMeansPPAlgorithm.getBehaviourBasedCluster(new FormatFlexibleData(twoPatterns), three)));
        assertEquals(StatusCode.BAD_REQUEST, fewPoints.getStatusCode());
        assertEquals(StatusCode.BAD_REQUEST, fewPatterns.getStatusCode());
    }

    static List<String> categoricalRows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            rows.add("red,small,round");
            rows.add("blue,large,square");
        }
        // The thirteenth row mixes both patterns, and the checks stop at row 11, so its label is
        // not constrained.
        rows.add("red,small,square");
        return rows;
    }

    @Test
    void categoricalClusteringWithGivenAndSearchedCount() throws MLException {
        // One pass gives the count in JSON and one uses default parameters. Both must split the
        // twelve alternating rows by parity.
        for (KModesParameters parameters : List.of(new KModesParameters(new JSONObject().put("clustersCount", 2)), new KModesParameters())) {
            JSONObject result = sent(new KModes().getCluster(new FormatFlexibleData(categoricalRows()), parameters));
            JSONArray labels = result.getJSONArray("clusterIndex");
            for (int row = 2; row < 12; row++) {
                assertEquals(labels.getInt(row % 2), labels.getInt(row));
            }
            assertNotEquals(labels.getInt(0), labels.getInt(1));
        }
    }

    @Test
    void categoricalClusteringReusesItsInstanceAndParameters() throws MLException {
        KModes kModes = new KModes();
        KModesParameters automatic = new KModesParameters();
        // This first run leaves kModes and automatic already used, and the later call on the same
        // objects must still match a fresh instance.
        kModes.getCluster(new FormatFlexibleData(categoricalRows()), automatic);
        List<String> other = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The cat rows end in an empty field, and split with limit -1 below keeps it, so every
            // matrix row has three columns. The groups hold 4 cat rows, 5 dog rows and 5 fish
            // rows.
            other.addAll(List.of("cat,indoor,", "dog,outdoor,bark", "fish,water,swim"));
        }
        other.addAll(List.of("dog,outdoor,bark", "fish,water,swim"));
        JSONArray fresh = sent(new KModes().getCluster(other, new KModesParameters())).getJSONArray("clusterIndex");
        assertEquals(3, fresh.toList().stream().distinct().count(), fresh.toString());
        String[][] matrix = other.stream().map(row -> row.split(",", -1)).toArray(String[][]::new);
        // The String[][] overload on the reused objects must give exactly the labels of the fresh
        // run.
        assertEquals(fresh.toList(), sent(kModes.getCluster(matrix, automatic)).getJSONArray("clusterIndex").toList());
        JSONArray levenshtein = sent(new KModes().getCluster(other, new KModesParameters().setClustersCount(3)
                .setDissimilarityMeasure(KModes.DissimilarityMeasure.LEVENSHTEIN))).getJSONArray("clusterIndex");
        assertEquals(fresh.toList(), levenshtein.toList());
        // Both strings hold the same two letters, and all five rows end up in cluster 0. Its most
        // common value, ab, covers 3 of 5 rows, giving a purity of 60, while cluster 1 has no rows
        // and a purity of 0.
        JSONObject jaccard = sent(new KModes().getCluster(List.of("ab", "ba", "ab", "ba", "ab"), new KModesParameters().setClustersCount(2)
                .setDissimilarityMeasure(KModes.DissimilarityMeasure.JACCARD)));
        assertEquals(List.of(0, 0, 0, 0, 0), jaccard.getJSONArray("clusterIndex").toList());
        assertEquals(60.0, jaccard.getDouble("clusterPurity"), 1e-9, jaccard.toString());
        assertEquals(List.of(60.0, 0.0), jaccard.getJSONArray("purityPerCluster").toList().stream().map(v -> ((Number) v).doubleValue()).toList());
    }

    @Test
    void mixedClusteringOnNumericAndCategoricalColumns() throws MLException {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Columns 0 and 2 are numeric and column 1 is categorical. Even rows sit near (1, 2)
            // with red, and odd rows near (20, 30) with blue.
            rows.add((1 + 0.1 * i) + ",red," + (2 + 0.1 * i));
            rows.add((20 + 0.1 * i) + ",blue," + (30 + 0.1 * i));
        }
        KPrototypeParameters parameters = new KPrototypeParameters(new JSONObject().put("clustersCount", 2))
                .setNumericalIndices(new int[]{0, 2}).setCategoricalIndices(new int[]{1});
        JSONObject result = sent(new KPrototypes().getClusters(new FormatFlexibleData(rows), parameters));
        JSONArray labels = result.getJSONArray("clusterIndex");
        for (int row = 2; row < labels.length(); row++) {
            assertEquals(labels.getInt(row % 2), labels.getInt(row));
        }
        assertNotEquals(labels.getInt(0), labels.getInt(1));
        assertEquals(2, result.getJSONArray("clusters").length());

        List<String> grouped = new ArrayList<>();
        String[] kinds = {"red,round", "blue,square", "green,flat"};
        List<String> numeric = groups(new double[][]{{0, 0}, {10, 10}, {20, 0}});
        for (int row = 0; row < 30; row++) {
            // groups interleaves its centres, so the index row / 10 + 3 * (row % 10) always picks
            // centre row / 10. For row 14 it is 1 + 12 = 13, a (10,10) row, which is joined with
            // blue,square. Each block of ten rows thus pairs one numeric group with one pair of
            // categories, giving four columns.
            grouped.add(numeric.get(row / 10 + 3 * (row % 10)) + "," + kinds[row / 10]);
        }
        JSONArray groupLabels = sent(new KPrototypes().getClusters(new FormatFlexibleData(grouped), new KPrototypeParameters()
                .setClustersCount(3).setNumericalIndices(new int[]{0, 1}).setCategoricalIndices(new int[]{2, 3}))).getJSONArray("clusterIndex");
        for (int row = 0; row < 30; row++) {
            // Every row must share the label of its block's first row: 0, 10 or 20.
            assertEquals(groupLabels.getInt(row / 10 * 10), groupLabels.getInt(row), "row " + row);
        }
        assertEquals(3, groupLabels.toList().stream().distinct().count(), "each group seeds a centre of its own");
    }
}
