package com.norvatia.ml.pps;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Preprocessing class for data preprocessing operations
 */
public class Preprocess {

    /**
     * Column-major: one list per variable, with null where the cell was the literal "null".
     */
    protected ArrayList<List<Double>> processedDataLists = null;
    protected boolean[] dataTypes = null; // true for numeric false for categorical

    /**
     * Preprocesses the data for use
     * @param dataList
     * @param numericalIndices
     * @param categoricalIndices
     * @throws MLException (Number of variables must be atleast 2, Number of numerical and categorical indices doesn't match with the number of variables)
     */
    protected Preprocess(List<String> dataList, int[] numericalIndices, int[] categoricalIndices) throws MLException {

        // converting to 2d array
        int nOfVariables = dataList.get(0).split(",").length;
        // The first row fixes the column count, and an empty dataList throws on get(0).
        if (nOfVariables <= 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "Number of variables must be atleast 2", null);
        }
        int nOfSamples = dataList.size();
        String[][] dataString = new String[nOfVariables][nOfSamples];

        for (int eachSample = 0; eachSample < nOfSamples; eachSample++) {
            // A row with fewer fields throws ArrayIndexOutOfBoundsException, and extra fields are
            // ignored. split drops trailing empty fields, so "1,2," yields only two.
            String[] samples = dataList.get(eachSample).split(",");
            for (int eachVariable = 0; eachVariable < nOfVariables; eachVariable++) {
                dataString[eachVariable][eachSample] = samples[eachVariable];
            }
        }

        // determining the data type
        dataTypes = determineDataType(numericalIndices, categoricalIndices, nOfVariables);

        // check cast the string list into double list
        processedDataLists = new ArrayList<>();
        for (int eachVariable = 0; eachVariable < nOfVariables; eachVariable++) {
            ArrayList<Double> processedVariable = new ArrayList<>();
            if (dataTypes[eachVariable]) {
                for (int eachSample = 0; eachSample < nOfSamples; eachSample++) {
                    // Only the exact text "null" marks a missing value. Any other non-numeric text
                    // throws NumberFormatException.
                    if (dataString[eachVariable][eachSample].equals("null")) {
                        processedVariable.add(null);
                    }
                    else {
                        processedVariable.add(Double.parseDouble(dataString[eachVariable][eachSample]));
                    }
                }
            }
            else {
                // Labels are numbered 0, 1, 2… in order of first appearance, separately for each
                // column. ["b", "a", "b", "null"] becomes [0.0, 1.0, 0.0, null].
                HashMap<String, Double> labelMap = new HashMap<>();
                Double labelCount = 0d;
                for (int eachSample = 0; eachSample < nOfSamples; eachSample++) {
                    String tempString = dataString[eachVariable][eachSample];
                    if (tempString.equals("null")) {
                        processedVariable.add(null);
                    } else {
                        if (labelMap.containsKey(tempString)) {
                            processedVariable.add(labelMap.get(tempString));
                        } else {
                            labelMap.put(tempString, labelCount);
                            processedVariable.add(labelCount++);
                        }
                    }
                }
            }
            processedDataLists.add(processedVariable);
        }
    }

    /**
     * Determines the data types from the numerical and categorical indices
     * @param numericalIndices
     * @param categoricalIndices
     * @param nOfVariables
     * @return array of datatypes
     * @throws MLException (Number of numerical and categorical indices doesn't match with the number of variables)
     */
    protected static boolean[] determineDataType(int[] numericalIndices, int[] categoricalIndices, int nOfVariables) throws MLException {
        // Every column index must appear exactly once across the two arrays. Either array may be
        // null when the other covers all columns.
        boolean[] dataTypes = new boolean[nOfVariables];
        int nOfNumericalIndices = 0;
        int nOfCategoricalIndices = 0;
        HashSet<Integer> distinctIndices = new HashSet<>();
        if (numericalIndices != null) {
            nOfNumericalIndices = numericalIndices.length;
        }
        if (categoricalIndices != null) {
            nOfCategoricalIndices = categoricalIndices.length;
        }

        if (nOfNumericalIndices + nOfCategoricalIndices != nOfVariables){
            throw new MLException(StatusCode.BAD_REQUEST, "Number of numerical and categorical indices doesn't match with the number of variables", null);
        }

        // An index that is negative or not below nOfVariables throws
        // ArrayIndexOutOfBoundsException here, before the duplicate check.
        IntStream.range(0, nOfNumericalIndices).forEach(numericalIndex -> {
                dataTypes[numericalIndices[numericalIndex]] = true; // true for numerical value
                distinctIndices.add(numericalIndices[numericalIndex]);
        });

        IntStream.range(0, nOfCategoricalIndices).forEach(categoricalIndex -> {
                dataTypes[categoricalIndices[categoricalIndex]] = false; // false for categorical value
                distinctIndices.add(categoricalIndices[categoricalIndex]);

        });

        // The total count already equals nOfVariables and every index is in range, so n distinct
        // values means each column is typed exactly once.
        if (distinctIndices.size() != nOfVariables) {
            throw new MLException(StatusCode.BAD_REQUEST, "Numerical and Categorical indices cannot contain duplicates values", null);
        }
        return dataTypes;
    }

    public boolean[] getDataTypes() {
        return dataTypes;
    }

    protected void setDataTypes(boolean[] dataTypes) {
        this.dataTypes = dataTypes;
    }

    public ArrayList<List<Double>> getProcessedDataLists() {
        return processedDataLists;
    }

    protected void setProcessDataLists(ArrayList<List<Double>> processedDataLists) {
        this.processedDataLists = processedDataLists;
    }

}
