/*
 * Splits a series into segments by a penalized dynamic search, returning boundary indices that
 * start at 0 and end at the data length. getPartialSums builds per-quantile prefix counts once, so
 * cost can score any range by subtraction. detectChangePoints then fills bestCost left to right,
 * keeping a pruned list of candidate last change points.
 */
package com.norvatia.ml.timeseries.changepointsdetection;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EDPELT {

    protected int[] detectChangePoints(double[] data, int minSegLen, double penalty) throws MLException {
        int sizeOfData = data.length;
        if (sizeOfData <= 2)
            return new int[0];
        // The quantile count grows with the log of the length but never exceeds it; for 100
        // points, ceil(4*ln 100) = ceil(18.42) = 19.
        int noOfQuantiles = Math.min(sizeOfData, (int) Math.ceil(4 * Math.log(sizeOfData)));
        int[][] partialSums = getPartialSums(data, noOfQuantiles);
        double[] bestCost = new double[sizeOfData + 1];
        int currentTau = 0;
        // Starting at minus penalty cancels the penalty added for the first segment, so an unsplit
        // series pays none.
        bestCost[0] = -penalty;

        currentTau = minSegLen;

        // Positions before 2*minSegLen can hold only one segment, so their cost is the segment
        // from 0. If 2*minSegLen exceeds the length, the main loop never runs and the result is
        // [0, length].
        while (currentTau < (((2 * minSegLen) > sizeOfData) ? sizeOfData : (2 * minSegLen))) {
            bestCost[currentTau] = cost(0, currentTau, partialSums, noOfQuantiles, sizeOfData);
            currentTau++;
        }
        int[] prevChangePointIndex = new int[sizeOfData + 1];
        List<Integer> prevTaus = new ArrayList<>(); // set of previous tau values (i.e. list of possible last change points)
        prevTaus.add(0); //Initialize with zero
        prevTaus.add(minSegLen);
        List<Double> costForPrevTaus = new ArrayList<>(); //Costs for each previous tau

        currentTau = 2 * minSegLen;
        while (currentTau < sizeOfData + 1) {
            costForPrevTaus.clear();
            for (Integer prevTau : prevTaus) {
                costForPrevTaus.add(bestCost[prevTau] + cost(prevTau, currentTau, partialSums, noOfQuantiles, sizeOfData) + penalty);
            }
            int bestPrevTauIndex = costForPrevTaus.indexOf(Collections.min(costForPrevTaus));
            bestCost[currentTau] = costForPrevTaus.get(bestPrevTauIndex);
            prevChangePointIndex[currentTau] = prevTaus.get(bestPrevTauIndex);

            double currentBestCost = bestCost[currentTau];
            List<Integer> newPrevTaus = new ArrayList<>();
            for (int eachPrevTaus = 0; eachPrevTaus < prevTaus.size(); eachPrevTaus++) {
                // A candidate whose cost is already at least the penalty above the best can never
                // win later, so it is dropped.
                if (costForPrevTaus.get(eachPrevTaus) < currentBestCost + penalty) {
                    newPrevTaus.add(prevTaus.get(eachPrevTaus));
                }
            }
            // At tau+1, the segment from this candidate has exactly minSegLen points; with
            // minSegLen 7 and tau 14 it adds 8, used from 15.
            newPrevTaus.add(currentTau - (minSegLen - 1)); // as all taus can't be used,
            // all taus in future should be atleast minSegLen away from current tau
            prevTaus = newPrevTaus;
            currentTau = currentTau + 1;
        }

        // Constructing the change point indices based on index values of prevChangePointIndex
        List<Integer> changePointIndices = new ArrayList<>();
        // Walks the stored predecessors back from the end until reaching 0, the start of the first
        // segment.
        int currentIndex = prevChangePointIndex[sizeOfData];
        while (currentIndex != 0) {
            changePointIndices.add(currentIndex);
            currentIndex = prevChangePointIndex[currentIndex];
        }
        Collections.sort(changePointIndices);
        if (changePointIndices.isEmpty()) {
            changePointIndices.add(0, 0);
        } else {
            if (changePointIndices.get(0) != 0) {
                changePointIndices.add(0, 0);
            }
        }
        if (changePointIndices.get(changePointIndices.size() - 1) != data.length || changePointIndices.isEmpty()) {
            changePointIndices.add(data.length);
        }
        return changePointIndices.stream().mapToInt(Integer::intValue).toArray();
    }

    private int[][] getPartialSums(double[] data, int noOfQuantiles) {

        int dataSize = data.length;
        int[][] partialSums = new int[noOfQuantiles][dataSize + 1];
        double[] CopyOfData = Arrays.copyOf(data, dataSize);
        Arrays.sort(CopyOfData);
        for (int eachSum = 0; eachSum < noOfQuantiles; eachSum++) {
            // step runs from -1+2/k up to 1, and pValue spreads the quantiles toward both tails;
            // step 0 gives pValue 0.5, the median.
            double step = -1 + (2 * (eachSum + 1.0) / noOfQuantiles);
            double pValue = 1.0 / (1.0 + Math.pow((2 * dataSize) - 1, -step));

            // Y values of the sorted data based on pValue
            double quantile = CopyOfData[(int) Math.round((dataSize - 1) * pValue)];

            for (int tau = 1; tau <= dataSize; tau++) {
                partialSums[eachSum][tau] = partialSums[eachSum][tau - 1];
                // Counts are doubled, so a tie adds 1 and gets half weight without fractions.
                if (data[tau - 1] < quantile) {
                    partialSums[eachSum][tau] = partialSums[eachSum][tau] + 2;
                }

                if (data[tau - 1] == quantile) {
                    partialSums[eachSum][tau] = partialSums[eachSum][tau] + 1;
                }
            }
        }
        return partialSums;
    }

    private double cost(Integer prevTau, int currentTau, int[][] partialSums, int k, int sizeOfData) {
        double sum = 0;
        for (int eachK = 0; eachK < k; eachK++) {
            int actualSum = partialSums[eachK][currentTau] - partialSums[eachK][prevTau];
            // A sum of 0 or 2*length means a fraction of 0 or 1, whose log is undefined, so it
            // adds nothing.
            if (actualSum != 0 && actualSum != 2 * (currentTau - prevTau)) {
                // fit is the fraction of the segment below the quantile; a segment of 4 with sum 4
                // gives fit 0.5 and lnp 4*ln 0.5 ≈ -2.77.
                double fit = actualSum * 0.5 / (currentTau - prevTau);
                double lnp = (currentTau - prevTau) * (fit * Math.log(fit) + (1.0 - fit) * Math.log(1.0 - fit));
                sum = sum + lnp;
            }

        }

        // constant and sum are both non-positive, so the cost is non-negative.
        double constant = -Math.log((2 * sizeOfData) - 1);
        return (2.0 * constant / k) * sum;
    }

}
