package com.norvatia.ml.algo.causalinference.pcmci;

import java.io.Serializable;

/** A parent of a variable: which variable, how many steps before, and the strength of the link. */
public class SignificantLinks implements Serializable {

	private static final long serialVersionUID = 1L;

	private String parents;
	private int lag;
	private double val;

	public SignificantLinks() {
	}

	public SignificantLinks(String parents, int lag, double val) {
		this.parents = parents;
		this.lag = lag;
		this.val = val;
	}

	public String getParents() {
		return parents;
	}

	public int getLag() {
		return lag;
	}

	public double getVal() {
		return val;
	}
}
