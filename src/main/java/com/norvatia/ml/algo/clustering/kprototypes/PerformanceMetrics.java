/*
 * Computes clustering quality scores entirely inside the constructor, from the clusters, the
 * numeric and categorical row matrices, and the overall numeric center. The parameters'
 * performance indicator selects exactly one switch branch. Only the fields that branch writes
 * change; the rest keep their initial values, for example silhouetteCoefficient stays -2. All
 * distances come from KPrototypes.getNumericalDistance on the numeric parts; categorical values
 * are used only for purity. Callers read the results through the getters afterwards.
 */
package com.norvatia.ml.algo.clustering.kprototypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.FDistribution;

public class PerformanceMetrics {

	/**
	 * CHINDEX_DBINDEX_PURITY computes the Calinski-Harabasz index, the Davies-Bouldin index and
	 * purity in a single pass over the clusters.
	 */
	public enum PerformanceIndicator{CHINDEX,DBINDEX, SILHOUETTE_COEFFICIENT, CHINDEX_DBINDEX_PURITY}
	protected static double significanLevel = 0.05;
	ArrayList<MixedCluster> clusters = null;
	double [] fStatistics = null;
	double [] groupMean = null;
	double [] purityPercentagePerCluster = null;
	double [] ssWithinAllClusters = null;
	double [] ssBetweenAllClusters = null;
	double [] pValue = null;
	double calinkskiHarabaszIndex = 0;
	double daviesBouldinIndex = 0;
	double consolidatedFstatistics = 0.0;
	double consolidatedPvalue = 0.0;
	double fCritical = 0;
	/**
	 * Silhouette values fall within -1 to 1, so -2 shows that the silhouette branch did not run.
	 */
	double silhouetteCoefficient = -2;
	double purity = 0;
	double consolidatedSSBetween = 0.0;
	double consolidatedSSWithin = 0.0;
	FDistribution dist = null;
	
	public PerformanceMetrics(ArrayList<MixedCluster> clusters,  double [][] numericDataMatrix, String [][] categoricalDataMatrix, double [] numericCenter, KPrototypeParameters parameters) {

		int totalClusters = clusters.size();
		// Reads row 0, so the categorical matrix needs at least one row even when the chosen
		// branch does not use it.
		int categoricalFeatures = categoricalDataMatrix[0].length;
		int population = numericDataMatrix.length;
		// With a single cluster this degrees-of-freedom value is 0, and the double divisions below
		// give infinity or NaN rather than throwing.
		int dfBetwennCluster = totalClusters-1;
		int dfWithCluster = population - totalClusters;
		String [][] categoricalMatrix = null;
		// Holds per-cluster totals in the same order as the clusters list; clusterCount moves to
		// the next slot once per cluster.
		double [] withinClusterDistance = new double[clusters.size()];
		purityPercentagePerCluster = new double[clusters.size()];
		int clusterCount = 0;
		int eachClusterCount = 0;
		double ssBetweenCH = 0.0;
		double ssWithinCH = 0.0;
		double result = 0.0;
		HashSet<Integer> memberIndex = null;
		
		 switch (parameters.getPerformanceIndicator()) {
	        case CHINDEX:
	            for (MixedCluster eachCluster : clusters) {
	            	for (Integer eachPointIndex : eachCluster.getIndices()) {
    					// Calculate within sum of squares
    					withinClusterDistance[clusterCount] += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
    				}
	            	// Weights each centroid's distance to the overall center by its member count;
	            	// for example, a distance of 4 with 10 members adds 40.
	            	ssBetweenCH += KPrototypes.getNumericalDistance(eachCluster.getNumericCentroid(), numericCenter)*eachCluster.getIndices().size();
    				ssWithinCH += withinClusterDistance[clusterCount++];
	            }
	        	double num = (ssBetweenCH/dfBetwennCluster);
	            double denom = (ssWithinCH/dfWithCluster);
	            // Computes (B/(k-1)) / (W/(n-k)). For example, k=3, n=103, B=200 and W=500 give
	            // 100/5 = 20.
	            calinkskiHarabaszIndex = num/denom;
	        	break;

	        case DBINDEX:
	        	for(MixedCluster eachCluster: clusters) {
	        		memberIndex = eachCluster.getIndices();
	        		for(Integer eachPointIndex: eachCluster.getIndices()) {
	        			withinClusterDistance[clusterCount] += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex],eachCluster.getNumericCentroid());
	        		}
	        		// Turns the summed distance into a mean per member; an empty cluster gives 0/0
	        		// = NaN.
	        		withinClusterDistance[clusterCount++] /= memberIndex.size();
	        	}
	        	for(int i=0; i<totalClusters; i++) {
	        		double max = Double.NEGATIVE_INFINITY;
	        		for(int j=0; j<totalClusters; j++) {
	        			if(i!=j) {
	        				// Computes the Davies-Bouldin ratio (s_i + s_j) / d(c_i, c_j); two
	        				// identical centroids make the denominator 0, so the ratio is
	        				// infinite.
	        				double val = (withinClusterDistance[i] + withinClusterDistance[j])/KPrototypes.getNumericalDistance(clusters.get(i).getNumericCentroid(),clusters.get(j).getNumericCentroid());
	        				if(val > max) {
	        					max = val;
	        				}
	        			}
	        		}
	        		result += max;
	        	}
	        	// Averages each cluster's worst ratio; for example, maxima of 0.5, 0.7 and 0.9
	        	// give 0.7.
	        	daviesBouldinIndex = result/totalClusters;
	            break;
	            
	        case SILHOUETTE_COEFFICIENT:
	        	//calculating silhouette width
        		double a =0.0, b = 0.0;
        		// Resets the -2 marker so the per-cluster means can be summed.
        		silhouetteCoefficient = 0.0;
        		// Kept parallel to clusters so indexOf can map the array returned by
        		// getNearestCluster back to its cluster. This works because arrays compare by
        		// identity and the same array references are returned.
        		ArrayList<double[]> centroids = new ArrayList<>();
        		for(MixedCluster eachCluster: clusters) {
        			centroids.add(eachCluster.getNumericCentroid());
        		}
        		for(MixedCluster eachCluster: clusters) {
        			memberIndex = eachCluster.getIndices();
        			double clusterMean = 0.0;
        			int point = 0;
        			for(Integer eachPointIndex: memberIndex) {
        				a=0;
        				b=0;
        				// calculating each objects distance from current cluster to its within clusters points
        				int countI = 0;
        				withinClusterDistance[eachClusterCount] += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
        				for(Integer otherPointIndex: memberIndex) {
        					// point and countI are positions in the iteration order of the same
        					// unchanged HashSet, so this skips the point itself by position.
        					if(point!=countI) {
		        				a += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex],numericDataMatrix[otherPointIndex]);
	        				}
        					countI++;
        				}
        				// Math.max keeps a one-member cluster from dividing by zero, which leaves
        				// a at 0.
        				a = a /Math.max(1, memberIndex.size()-1);
        				//calculating distance from current point to the members of its nearest neighbouring cluster
        				if(totalClusters == 1) {
        					b = 0;
        				}
        				else {
        					// Picks the neighbour cluster by the point's distance to the other
        					// centroids; b is then the mean distance to every member of that
        					// cluster.
        					double[] closestCluster = getNearestCluster(clusters,numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
        					HashSet<Integer> neighbourMembers = clusters.get(centroids.indexOf(closestCluster)).getIndices();
        				
        					for(Integer neighbourPoints: neighbourMembers) {
        						b += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex],numericDataMatrix[neighbourPoints]);
        					}
        					b = b/neighbourMembers.size();
	        			}
        				// For example, a=2 and b=5 give 3/5 = 0.6; if a and b are both 0 the
        				// result is NaN.
        				double silhouetteForEachPoint = ((b-a)/Math.max(b, a));
        				clusterMean += silhouetteForEachPoint;
        				point++;
        			}
        			clusterMean = clusterMean/memberIndex.size();
        			silhouetteCoefficient +=clusterMean;
        		}
        		// Averages the cluster means, so each cluster counts equally whatever its size.
        		silhouetteCoefficient = silhouetteCoefficient/clusters.size();
	            break;

	        case CHINDEX_DBINDEX_PURITY:
	        	// Calculating purity of each cluster
	        	int categoricalIndex = 0;
	        	for(MixedCluster eachCluster: clusters) {
	        		categoricalIndex = 0;
		        	memberIndex = eachCluster.getIndices();
		        	// Allocates one row more than there are members; only the first size rows are
		        	// filled and joined below.
		        	categoricalMatrix = new String[memberIndex.size()+1][categoricalFeatures];
        			for(Integer eachPointIndex: eachCluster.getIndices()) {
        				// Calculate within sum of squares
        				withinClusterDistance[clusterCount] += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex],eachCluster.getNumericCentroid());
        				int count = 0;
        				for(int eachIndex=0;eachIndex<categoricalFeatures && categoricalIndex < memberIndex.size(); eachIndex++) {
        					// populating each cluster categorical values
        					categoricalMatrix[categoricalIndex][count++] = categoricalDataMatrix[eachPointIndex][eachIndex];
        				}
        				categoricalIndex++;
        			}
        			// The raw within-cluster sum goes into the Calinski-Harabasz total before the
        			// next line turns it into the per-member mean the Davies-Bouldin part needs,
        			// so these two lines must stay in this order.
        			ssBetweenCH += KPrototypes.getNumericalDistance(eachCluster.getNumericCentroid(), numericCenter)*eachCluster.getIndices().size();
    				ssWithinCH += withinClusterDistance[clusterCount];
    				withinClusterDistance[clusterCount] /= memberIndex.size();
        			ArrayList<String> values = new ArrayList<>();
        			for(int eachIndex=0;eachIndex<memberIndex.size();eachIndex++) {
        				// Merging categorical that comprises eachcluster
        				values.add(String.join(",", categoricalMatrix[eachIndex]));
        			}
        			Map<String, Long> occurrences = values.stream().collect(Collectors.groupingBy( w -> w, Collectors.counting()) );

        			if(!occurrences.isEmpty()) {
        				// Takes the count of the most frequent combination. For example, if 7 of
        				// 10 members share one, the cluster scores 70.0 percent and 7 is added to
        				// purity.
        				Long maxEntry = Collections.max( occurrences.entrySet(), Map.Entry.<String, Long>comparingByValue()).getValue();
        				purity += (double)maxEntry;
        				purityPercentagePerCluster[clusterCount++] = (((double)maxEntry/values.size())*100.0);
        			}
        			else {
        				purityPercentagePerCluster[clusterCount++] = 0.0;
        			}
	        	}
	        	for(int i=0; i<totalClusters; i++) {
	        		double max = Double.NEGATIVE_INFINITY;
	        		for(int j=0; j<totalClusters; j++) {
	        			if(i!=j) {
	        				double val = (withinClusterDistance[i] + withinClusterDistance[j])/KPrototypes.getNumericalDistance(clusters.get(i).getNumericCentroid(),clusters.get(j).getNumericCentroid());
	        				if(val > max) {
	        					max = val;
	        				}
	        			}
	        		}
	        		result += max;
	        	}
	        	num = (ssBetweenCH/dfBetwennCluster);
	            denom = (ssWithinCH/dfWithCluster);
	            calinkskiHarabaszIndex = num/denom;
	        	daviesBouldinIndex = result/totalClusters;
	        	// Converts the summed majority counts into a percentage of all rows; for example,
	        	// 7 + 8 out of 20 rows gives 75.0.
	        	purity = ((purity/population)*100.0);
	        	break;
	        default:
	        	break;
   }
	}


	/**
	 * Returns the centroid array of the closest cluster, skipping every cluster whose centroid
	 * equals currentCluster by content. It returns null when no other cluster remains.
	 */
	private static double[] getNearestCluster(ArrayList<MixedCluster> clusters, double[] point,  double[] currentCluster) {

		double minDistance = Double.MAX_VALUE;
		double [] minCluster = null;
		for(MixedCluster eachCluster: clusters) {
			if(!Arrays.equals(eachCluster.getNumericCentroid(), currentCluster)) {
				double distance = KPrototypes.getNumericalDistance(point, eachCluster.getNumericCentroid());
				if( distance < minDistance) {
					minDistance = distance;
					minCluster = eachCluster.getNumericCentroid();
				}
			}
		}
		return minCluster;
	}

	/**
	 * Holds a percentage only after the CHINDEX_DBINDEX_PURITY branch has run; otherwise it stays
	 * 0.
	 */
	public double getPurity() {
		return purity;
	}

	public void setPurity(double purity) {
		this.purity = purity;
	}

	public double getCalinkskiHarabaszIndex() {
		return calinkskiHarabaszIndex;
	}

	protected void setCalinkskiHarabaszIndex(double calinkskiHarabaszIndex) {
		this.calinkskiHarabaszIndex = calinkskiHarabaszIndex;
	}

	public double getDaviesBouldinIndex() {
		return daviesBouldinIndex;
	}

	protected void setDaviesBouldinIndex(double daviesBouldinIndex) {
		this.daviesBouldinIndex = daviesBouldinIndex;
	}

	public void setSilhouetteCoefficient(double silhouetteCoefficient) {
		this.silhouetteCoefficient = silhouetteCoefficient;
	}
	
	protected double getSilhouetteCoefficient() {
		return silhouetteCoefficient;
	}

	public double[] getPurityPercentagePerCluster() {
		return purityPercentagePerCluster;
	}

	protected void setPurityPercentagePerCluster(double[] purityPercentagePerCluster) {
		this.purityPercentagePerCluster = purityPercentagePerCluster;
	}

}
