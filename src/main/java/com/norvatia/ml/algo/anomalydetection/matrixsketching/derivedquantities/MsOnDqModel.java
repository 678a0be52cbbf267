package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.SketchMatrix;
import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashMap;

/**
 * A matrix-sketching model of derived quantities: a sketch of the (running mean, running
 * deviation) pairs that normal keys show, and the running statistics of every key seen.
 */
public class MsOnDqModel {

	private SketchMatrix sketch;
	private HashMap<String, BasicStatistics> derivedQuantities = new HashMap<>();

	public SketchMatrix getSketch() {
		return sketch;
	}

	public void setSketch(SketchMatrix sketch) {
		this.sketch = sketch;
	}

	public HashMap<String, BasicStatistics> getDerivedQuantities() {
		return derivedQuantities;
	}

	public void setDerivedQuantities(HashMap<String, BasicStatistics> derivedQuantities) {
		this.derivedQuantities = derivedQuantities;
	}
}
