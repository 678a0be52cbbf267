package com.norvatia.ml.algo.causalinference.pcmci;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * PCMCI causal discovery (Runge et al.) on a multivariate time series. The PC stage keeps, for
 * each variable, the lagged variables that stay dependent on it given its strongest other
 * candidates; the MCI stage then tests each lagged link given the parents of both ends, and keeps
 * the links whose test passes the significance level.
 */
public class PCMCI {

	/** Partial correlation: Pearson correlation of the residuals of both ends regressed on the conditions. */
	public enum CondTest {
		PAR_CORR
	}

	private final double[][] data;
	private final int variables;
	private final String[] variableNames;

	/**
	 * @param data one row a time step, oldest first; one column a variable
	 * @param variableNames names for the variables, or null for their indices
	 */
	public PCMCI(double[][] data, CondTest condTest, String[] variableNames) {
		this.data = data;
		this.variables = data[0].length;
		this.variableNames = variableNames;
	}

	/**
	 * @return for each variable (by index, or name when given), its significant parents
	 */
	public HashMap<String, List<SignificantLinks>> runPCMCI(int tauMin, int tauMax, int maxCondsPx, int maxCondsPy,
			int maxCondsDim, int maxCombinations, Map<Integer, List<int[]>> selectedLinks, double pcAlpha, String fdrMethod,
			double alphaLevel) {
		List<List<int[]>> parents = new ArrayList<>();
		for (int child = 0; child < variables; child++) {
			parents.add(pcStage(child, tauMax, maxCondsDim, pcAlpha));
		}
		HashMap<String, List<SignificantLinks>> links = new HashMap<>();
		for (int child = 0; child < variables; child++) {
			List<SignificantLinks> childLinks = new ArrayList<>();
			for (int tau = tauMin; tau <= tauMax; tau++) {
				for (int parent = 0; parent < variables; parent++) {
					if (tau == 0 && parent == child) {
						continue;
					}
					int[] link = {parent, tau};
					List<int[]> conditions = new ArrayList<>();
					for (int[] each : cap(parents.get(child), maxCondsPy)) {
						if (each[0] != parent || each[1] != tau) {
							conditions.add(each);
						}
					}
					for (int[] each : cap(parents.get(parent), maxCondsPx)) {
						conditions.add(new int[] {each[0], each[1] + tau});
					}
					double[] test = parCorr(link, child, conditions, Math.max(tauMax, maxLag(conditions)));
					if (test[1] <= alphaLevel) {
						childLinks.add(new SignificantLinks(name(parent), tau, test[0]));
					}
				}
			}
			links.put(name(child), childLinks);
		}
		return links;
	}

	private String name(int variable) {
		return variableNames == null ? String.valueOf(variable) : variableNames[variable];
	}

	private static List<int[]> cap(List<int[]> parents, int max) {
		return max < 0 || parents.size() <= max ? parents : parents.subList(0, max);
	}

	private static int maxLag(List<int[]> conditions) {
		return conditions.stream().mapToInt(each -> each[1]).max().orElse(0);
	}

	/** The lagged candidates of a child that no condition set of its strongest other candidates explains away, strongest first. */
	private List<int[]> pcStage(int child, int tauMax, int maxCondsDim, double pcAlpha) {
		List<int[]> candidates = new ArrayList<>();
		Map<int[], Double> strength = new HashMap<>();
		for (int tau = 1; tau <= tauMax; tau++) {
			for (int parent = 0; parent < variables; parent++) {
				candidates.add(new int[] {parent, tau});
			}
		}
		for (int dimension = 0; maxCondsDim < 0 || dimension <= maxCondsDim; dimension++) {
			if (dimension > candidates.size() - 1) {
				break;
			}
			List<int[]> kept = new ArrayList<>();
			for (int[] candidate : candidates) {
				List<int[]> conditions = new ArrayList<>();
				for (int[] other : candidates) {
					if (other != candidate && conditions.size() < dimension) {
						conditions.add(other);
					}
				}
				double[] test = parCorr(candidate, child, conditions, tauMax);
				if (test[1] <= pcAlpha) {
					kept.add(candidate);
					strength.put(candidate, Math.abs(test[0]));
				}
			}
			kept.sort(Comparator.comparingDouble((int[] each) -> strength.get(each)).reversed());
			candidates = kept;
		}
		return candidates;
	}

	/**
	 * Tests X_parent(t - lag) against X_child(t) given the lagged conditions, over the time steps
	 * that every term reaches.
	 *
	 * @return the partial correlation and its two-sided p-value (1 where too few steps remain)
	 */
	private double[] parCorr(int[] link, int child, List<int[]> conditions, int maxLag) {
		LinkedHashSet<String> seen = new LinkedHashSet<>();
		List<int[]> unique = new ArrayList<>();
		for (int[] each : conditions) {
			if (seen.add(each[0] + ":" + each[1])) {
				unique.add(each);
			}
		}
		int steps = data.length - maxLag;
		int degreesOfFreedom = steps - 2 - unique.size();
		if (degreesOfFreedom <= 0) {
			return new double[] {0d, 1d};
		}
		double[] x = new double[steps], y = new double[steps];
		double[][] z = new double[steps][unique.size()];
		for (int step = 0; step < steps; step++) {
			int t = step + maxLag;
			x[step] = data[t - link[1]][link[0]];
			y[step] = data[t][child];
			for (int each = 0; each < unique.size(); each++) {
				z[step][each] = data[t - unique.get(each)[1]][unique.get(each)[0]];
			}
		}
		try {
			double r = new PearsonsCorrelation().correlation(residuals(x, z), residuals(y, z));
			if (!Double.isFinite(r)) {
				return new double[] {0d, 1d};
			}
			r = Math.max(-0.999999, Math.min(0.999999, r));
			double t = r * Math.sqrt(degreesOfFreedom / (1 - r * r));
			double p = 2 * new TDistribution(degreesOfFreedom).cumulativeProbability(-Math.abs(t));
			return new double[] {r, p};
		} catch (MathIllegalArgumentException singular) {
			return new double[] {0d, 1d};
		}
	}

	private static double[] residuals(double[] values, double[][] conditions) {
		if (conditions[0].length == 0) {
			return values;
		}
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		regression.newSampleData(values, conditions);
		return regression.estimateResiduals();
	}
}
