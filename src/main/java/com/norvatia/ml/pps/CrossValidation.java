package com.norvatia.ml.pps;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.MathArrays;

public class CrossValidation {

    protected int[][] trainIndices = null;
    protected int[][] testIndices = null;

    protected CrossValidation() {

    }

    protected CrossValidation(int[][] trainIndices, int[][] testIndices) {
        this.trainIndices = trainIndices;
        this.testIndices = testIndices;
    }

    /**
     * Splits positions 0..nOfSamples-1 into contiguous test blocks of
     * nOfSamples/crossValidationFolds, and each fold trains on all other positions. For example,
     * 10 samples in 3 folds give test blocks of 3, 3 and 4. Without shuffle, fold k tests
     * consecutive sample indices.
     */
    protected CrossValidation kFold(int nOfSamples, int crossValidationFolds, boolean shuffle) throws MLException {
        // Checking compatibility between sample size and number of CV folds
        if(nOfSamples<=0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Sample size cannot be less than or equal to 0", null);
        }
        if(crossValidationFolds>nOfSamples) {
            throw new MLException(StatusCode.BAD_REQUEST, "Number of cross-validaton folds is greater than the sample size", null);
        }

        // Creating indices based on sample size
        int indexArray[] = IntStream.range(0, nOfSamples).toArray();
        // Shuffle if condition is given true
        if(shuffle)
            MathArrays.shuffle(indexArray);

        // Distributing indices evenly across all CV folds
        int testPortionSize = nOfSamples/crossValidationFolds;

        // Variable declaration
        int testPortionStart,testPortionEnd;
        int trainIndices[][] = new int[crossValidationFolds][];
        int testIndices[][] = new int[crossValidationFolds][];
        int trainIndex, testIndex;

        // Looping through every CV fold and filling corresponding indices in train and test for each fold
        for(int eachFold=0; eachFold<crossValidationFolds; eachFold++) {
            // Blocks cover positions in indexArray, so after a shuffle each block holds random
            // sample indices.
            testPortionStart = eachFold * testPortionSize;
            testPortionEnd = testPortionStart + testPortionSize;
            // Adding all left over indices if test portion size is not exactly divisible by fold size. Good for the last fold
            if(eachFold == crossValidationFolds-1)
                testPortionEnd = nOfSamples;

            trainIndices[eachFold] = new int[nOfSamples-(testPortionEnd-testPortionStart)];
            testIndices[eachFold] = new int[(testPortionEnd - testPortionStart)];
            trainIndex=0; testIndex=0;

            // Looping through every sample index and filling train and test arrays based on test portion start and end
            for(int eachIndex=0; eachIndex<nOfSamples; eachIndex++) {
                if(eachIndex>=testPortionStart && eachIndex<testPortionEnd) {
                    testIndices[eachFold][testIndex++] = indexArray[eachIndex];
                } else {
                    trainIndices[eachFold][trainIndex++] = indexArray[eachIndex];
                }
            }
        }

        // Return train and test indices
        return new CrossValidation(trainIndices, testIndices);
    }

    /**
     * Labels may be any ints. They are mapped in ascending order to class indices 0..nOfClasses-1,
     * so labels {9,2,5} become 2→0, 5→1 and 9→2. Each class is cut into folds on its own, so every
     * test set carries about its share of every class.
     */
    protected CrossValidation stratified_kFold(int sample[], int crossValidationFolds) throws MLException {
        // Checking compatibility between sample size and number of CV folds
        int nOfSamples = sample.length;
        if(crossValidationFolds>nOfSamples) {
            throw new MLException(StatusCode.BAD_REQUEST, "Number of cross-validaton folds is greater than the sample size", null);
        }

        // Calculating occurrences of each class. Assumption is that each unique integer is a class.
        int distinctOccurrences[] = Arrays.stream(sample).distinct().sorted().toArray();
        // Number of unique occurrences is the number of classes
        int nOfClasses = distinctOccurrences.length;
        // Initialize an array to hold occurrences of each class
        int classOccurrences[] = new int[nOfClasses];
        int classTestPortionSize[] = new int[nOfClasses];
        // Initializing an array to hold indices of each class
        int classOccurrenceIndices[][] = new int[nOfClasses][];
        // Each sample's class index, kept apart so that the caller's labels and the ones not yet mapped stay as given
        int classOfSample[] = new int[nOfSamples];
        for (int eachClass=0; eachClass<nOfClasses; eachClass++) {
            if (eachClass!=distinctOccurrences[eachClass]) {
                for (int eachSample=0; eachSample<nOfSamples; eachSample++) {
                    if (sample[eachSample]==distinctOccurrences[eachClass]) {
                        classOfSample[eachSample]=eachClass;
                        classOccurrences[eachClass]++;
                    }
                }
            } else {
                for (int eachSample=0; eachSample<nOfSamples; eachSample++) {
                    if (sample[eachSample]==eachClass) {
                        classOfSample[eachSample]=eachClass;
                        classOccurrences[eachClass]++;
                    }
                }
            }
            classOccurrenceIndices[eachClass] = new int[classOccurrences[eachClass]];
            // Integer division: with 7 members and 3 folds the test slices hold 2, 2 and 3. A
            // class with fewer members than folds gets 0, so all its members are tested only in
            // the last fold and trained on in the others.
            classTestPortionSize[eachClass] = classOccurrences[eachClass]/crossValidationFolds;
        }

        // From here sample holds class indices, so it can index the per-class arrays directly; the
        // caller's array is not written.
        sample = classOfSample;
        int classIndexPointer[] = new int[nOfClasses];
        for(int eachSample=0; eachSample<nOfSamples; eachSample++) {
            // Records each class's sample positions in ascending order; classIndexPointer is the
            // next free slot for each class.
            classOccurrenceIndices[sample[eachSample]][classIndexPointer[sample[eachSample]]++] = eachSample;
        }

        // Variable declaration
        int eachClassTestPortionStart,eachClassTestPortionEnd;
        int trainIndices[][] = new int[crossValidationFolds][];
        int testIndices[][] = new int[crossValidationFolds][];
        int trainIndex, testIndex;

        // Filling corresponding indices in train and test ensuring equal distribution of classes in train and test
        for (int eachFold=0; eachFold<crossValidationFolds; eachFold++) {
            trainIndex=0; testIndex=0;

            // trainIndices and testIndices at each fold is allocated with an array of size sample size. Later they are filled with class occurrence indices and copied correctly with right size. This is to prevent trailing zeroes in train and test indices
            trainIndices[eachFold] = new int[nOfSamples];
            testIndices[eachFold] = new int[nOfSamples];

            // Looping through every class occurrence
            for(int eachClass=0; eachClass<nOfClasses; eachClass++) {
                eachClassTestPortionStart = classTestPortionSize[eachClass]*eachFold;
                eachClassTestPortionEnd = classTestPortionSize[eachClass]*(eachFold+1);

                // Adding all left over indices if test portion size is not exactly divisible by fold size. Good for the last fold
                if(eachFold == crossValidationFolds-1)
                    eachClassTestPortionEnd = classOccurrences[eachClass];

                for(int eachOccurrence=0; eachOccurrence<classOccurrences[eachClass]; eachOccurrence++) {
                    if(eachOccurrence>=eachClassTestPortionStart && eachOccurrence<eachClassTestPortionEnd)
                        testIndices[eachFold][testIndex++] = classOccurrenceIndices[eachClass][eachOccurrence];
                    else
                        trainIndices[eachFold][trainIndex++] = classOccurrenceIndices[eachClass][eachOccurrence];
                }
            }

            // Shuffling train and test indices after each class occurrence is copied to trainIndices and testIndices at each fold respectively
            trainIndices[eachFold] = Arrays.copyOf(trainIndices[eachFold], trainIndex);
            testIndices[eachFold] = Arrays.copyOf(testIndices[eachFold], testIndex);
            // Stratified folds are always shuffled, unlike kFold where shuffling is optional. This
            // keeps train and test indices from being grouped by class, and the order differs
            // between calls.
            MathArrays.shuffle(trainIndices[eachFold]);
            MathArrays.shuffle(testIndices[eachFold]); 
        }

        // Returns train and test indices
        return new CrossValidation(trainIndices, testIndices);
    }


    public int[][] getTrainIndices() {
        return this.trainIndices;
    }

    protected void setTrainIndices(int[][] trainIndices) {
        this.trainIndices = trainIndices;
    }

    public int[][] getTestIndices() {
        return this.testIndices;
    }

    protected void setTestIndices(int[][] testIndices) {
        this.testIndices = testIndices;
    }

}
