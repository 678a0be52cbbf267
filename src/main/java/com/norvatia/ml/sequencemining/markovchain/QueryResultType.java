/*
 * Declares a Markov chain query result enum whose only constant is PATTERN_TYPE.
 */
package com.norvatia.ml.sequencemining.markovchain;

public enum QueryResultType {
	PATTERN_TYPE
}
