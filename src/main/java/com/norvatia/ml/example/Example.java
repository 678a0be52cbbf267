/*
 * Command-line demo: args[0] names the CSV file. The same ModelKey, parameters object and storage
 * are passed to both the trainer and the query, so the query addresses the model just trained.
 */
package com.norvatia.ml.example;

import com.norvatia.ml.algo.decisiontree.DTreeParameters;
import com.norvatia.ml.algo.decisiontree.DTreeQuery;
import com.norvatia.ml.algo.decisiontree.DTreeTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Trains a decision tree on a CSV file (each row: features, then the class label), queries the
 * model with the same rows, and prints both results.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ArrayList<ArrayList<Double>> features = new ArrayList<>();
        ArrayList<Double> labels = new ArrayList<>();
        for (String row : Files.readAllLines(Paths.get(args[0]))) {
            // Blank lines are skipped; any other line with a non-numeric field throws
            // NumberFormatException.
            if (row.isBlank()) {
                continue;
            }
            ArrayList<Double> values = Arrays.stream(row.split(",")).map(value -> Double.parseDouble(value.trim()))
                    .collect(Collectors.toCollection(ArrayList::new));
            // The last column becomes the label and is removed from the row, leaving only
            // features.
            labels.add(values.remove(values.size() - 1));
            features.add(values);
        }
        // Each row is copied into a new list, so the query rows are separate objects from the
        // training rows.
        ArrayList<ArrayList<Double>> queryPoints = features.stream().map(ArrayList::new).collect(Collectors.toCollection(ArrayList::new));

        ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("decisiontree"), "example-user", "example-model");
        DTreeParameters parameters = new DTreeParameters();
        // Training data carries features and labels with no query points; the query below passes
        // only query points.
        System.out.println(new DTreeTrainer().train(new TrainerParameters(modelKey, new LabelledData(features, labels, null)), parameters, Storage.REDIS));
        System.out.println(new DTreeQuery().query(new QueryParameters(modelKey, new LabelledData(null, null, queryPoints)), parameters, Storage.REDIS).toJSON());
    }
}
