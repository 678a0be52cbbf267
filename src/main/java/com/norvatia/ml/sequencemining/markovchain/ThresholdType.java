package com.norvatia.ml.sequencemining.markovchain;

/** How the anomaly threshold of a Markov chain model is set: given by hand, or derived from the model. */
public enum ThresholdType {
	MANUAL, AUTO
}
