/*
 * Scores the quality of a clustering. One constructor works on categorical label strings and
 * computes majority-label purity. The other takes a numeric data matrix, its clusters and a global
 * centroid, and a PerformanceIndicator that picks which scores to compute: the Calinski–Harabasz
 * index, the Davies–Bouldin index, per-feature one-way ANOVA F statistics with p-values and an F
 * critical value, the silhouette coefficient, or a combination. The combined cases fill several
 * accumulators in one pass over each cluster's members. Every result is written to an instance
 * field during construction, and the getters only read those fields. All point, centroid and mean
 * distances go through one shared Euclidean measure.
 */
package com.norvatia.ml.algo.clustering.kmeansplusplus;

import com.norvatia.ml.algo.clustering.kmodes.CategoricalCluster;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.EuclideanDistance;

public class PerformanceMetrics {
  /**
   * Shared by every constructor and static helper, so changing it changes every distance-based
   * score and the neighbour search together.
   */
  private static DistanceMeasure distanceMeasure = new EuclideanDistance();
  /**
   * Used only to derive fCritical as the F quantile at 1 - 0.05 = 0.95.
   */
  protected static double significanLevel = .05;
  ArrayList<Cluster> clusters=null;
  int features=0;
  int totalClusters=0;
  int population=0;
  /**
   * Silhouette values lie in [-1, 1], so the starting -2.0 can be told apart from a computed
   * value. It stays -2.0 unless the SILHOUETTE_COEFFICIENT or ALL case runs.
   */
  double fStatistics[]=null,
         groupMean[]=null,
         purityPercentagePerCluster[]=null,
         ssWithinAllClusters[]=null,
         ssBetweenAllClusters[]=null,
         pValue[]=null,
         
         calinkskiHarabaszIndex=0.0,
         daviesBouldinIndex=0.0,
         consolidatedFstatistics=0.0,
         consolidatedPvalue=0.0,
         fCritical=0.0,
         silhouetteCoefficient=-2.0,
         purity=0.0;
  /**
   * Sums of plain (unsquared) Euclidean distances, filled only by the ANOVA-bearing cases and
   * turned into consolidatedFstatistics.
   */
  double consolidatedSSBetween=0.0,consolidatedSSWithin=0.0;
  
  /**
   * k - 1 and n - k for k clusters over n rows. For example, 100 rows in 4 clusters give 3 and 96.
   * Both are shared by the CH ratio and the F distribution.
   */
  int dfBetwennCluster=0,dfWithCluster=0;
  
  /**
   * Left null when there is a single cluster; consolidatedPvalue checks for that null before using
   * it.
   */
  FDistribution dist= null;
  
  /**
   * Selects which branch of the numeric constructor runs. Combined values compute each listed
   * score from shared loops instead of calling separate branches.
   */
  public enum PerformanceIndicator {
    CHINDEX,DBINDEX,ANOVA,SILHOUETTE_COEFFICIENT,CHINDEX_DBINDEX,CHINDEX_DBINDEX_ANOVA,ALL
  }
  
  /**
   * Purity counts, in each cluster, how many members share its most frequent label. For clusters
   * labelled [a, a, b] and [c, c], the majority counts are 2 and 2. That gives per-cluster values
   * of 2/3*100 (about 66.67) and 100 before MathUtils.twoDecimalFormat, and an overall purity of
   * 4/5*100 = 80.
   */
  public PerformanceMetrics(List<String>datapoints,ArrayList<CategoricalCluster> clusters) {
    double purity=0.0;
    int clusterCount=0;
    purityPercentagePerCluster=new double[clusters.size()];
    for (CategoricalCluster eachCluster : clusters) {
      ArrayList<String> values=new ArrayList<>();
      for (Integer eachIndex : eachCluster.getIndex()) {
        values.add(datapoints.get(eachIndex));
      }
      // An empty cluster still advances clusterCount, so its per-cluster slot stays 0.0 and the
      // array stays aligned with the cluster list; it adds nothing to the overall count.
      if(values.isEmpty()) {
        clusterCount++;
        continue;
      }
      
      // Builds a label-to-frequency map. Collections.max over its entries by value then yields the
      // majority count; with ties, any one of the tied counts is the same number.
      Map<String,Long> occurrences=values.stream().collect(Collectors.groupingBy(w->w,Collectors.counting()));
      Long maxEntry=Collections.max(occurrences.entrySet(), Map.Entry.comparingByValue()).getValue();
      purity+=maxEntry;
      purityPercentagePerCluster[clusterCount++]=MathUtils.twoDecimalFormat((double)maxEntry/values.size()*100);
    }
    // The divisor is the size of the whole datapoints list, not the number of indexed members, so
    // points not placed in any cluster lower the overall purity.
    purity=(purity/datapoints.size())*100;
    this.purity=MathUtils.twoDecimalFormat(purity);
    
  }
  
  /**
   * Indices in each cluster refer to rows of data, and the degrees of freedom are fixed from the
   * cluster and row counts before any case runs. data must have at least one row, because the
   * feature count is read from data[0].
   */
  public PerformanceMetrics(double data[][],ArrayList<Cluster> clusters,double []globalCentroid,PerformanceIndicator performanceIndicator ) {
    this.clusters=clusters;
    this.totalClusters=clusters.size();
    features=data[0].length;
    population=data.length;
    dfBetwennCluster=totalClusters-1;
    dfWithCluster=population-totalClusters;
    // One slot per cluster. Depending on the case it holds a sum of squared distances (CH), a mean
    // distance to the centroid (DB), or a plain running sum.
    double withinClusterDistance[]=new double[clusters.size()];
    
    double groupMean[]=null,bufferMSBetweenClusters[]=null,bufferMSWithinClusters[]=null,bufferfStatistics[]=null;
    int clusterCount=0,eachClusterCount=0;
    double ssBetweenCH=0.0,ssWithinCH=0.0,result=0.0,consMSBetween=0.0,consMSWithin=0.0;
    ArrayList<double[]>individualMean=null;
    HashSet<Integer> memberIndex=null;
    // Locals declared in one case stay in scope in later cases of the same switch, which is why
    // num and denom, declared under CHINDEX, are only reassigned further down.
    switch (performanceIndicator) {
    case CHINDEX:
      for (Cluster eachCluster : clusters) {
        for (Integer eachPointIndex : eachCluster.getIndex()) {
          // Squared distance of each member to its cluster centroid, summed per cluster into the
          // within-cluster sum of squares.
          withinClusterDistance[clusterCount]+=Math.pow(distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid()),2);
        }
        // Between-cluster sum of squares: the squared centroid-to-global-centroid distance
        // weighted by cluster size. A cluster of 10 points whose centroid is 2 away adds 4*10 =
        // 40.
        ssBetweenCH+=Math.pow(distanceMeasure.compute(eachCluster.getCentroid(), globalCentroid),2)*(eachCluster.getIndex().size());
        ssWithinCH+=withinClusterDistance[clusterCount++];
    }
    // CH = (SSB/(k-1)) / (SSW/(n-k)). For example, SSB 30 and SSW 96 with k 4 and n 100 give 10 /
    // 1 = 10.
    double num=ssBetweenCH/dfBetwennCluster;
    double denom=ssWithinCH/dfWithCluster;
    this.calinkskiHarabaszIndex= num/denom;
    break;
    case DBINDEX:
      for (Cluster eachCluster : clusters) {
        memberIndex=eachCluster.getIndex();
        for (Integer eachPointIndex : eachCluster.getIndex()) {
          // DB measures scatter with unsquared distances, unlike the CH branch.
          withinClusterDistance[clusterCount]+=distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid());
        }
        // Turns the sum into the mean member-to-centroid distance. The running clusterCount keeps
        // slots in cluster-list order, which the pairwise loop below depends on.
        withinClusterDistance[clusterCount++]/=memberIndex.size();
    }
      for (int cluster = 0; cluster < totalClusters; cluster++) {
        double max=Double.NEGATIVE_INFINITY;
        for (int otherCluster = 0; otherCluster < totalClusters; otherCluster++) {
          if (cluster!=otherCluster) {
            // For a pair with mean scatters 1 and 2 and centroids 6 apart, the ratio is (1+2)/6 =
            // 0.5. The largest such ratio against any other cluster is kept for each cluster.
            double val=(withinClusterDistance[cluster]+withinClusterDistance[otherCluster])/distanceMeasure.compute(clusters.get(cluster).getCentroid(), clusters.get(otherCluster).getCentroid());
            if (val>max) {
              max=val;
            }
          }
        }
        result+=max;
      }
      // Averages each cluster's worst pairing.
      this.daviesBouldinIndex=result/totalClusters;
      break;
    case ANOVA:
      ssWithinAllClusters=new double[features];
      groupMean=new double[features];
      ssBetweenAllClusters=new double[features];
      bufferMSBetweenClusters=new double[features];
      bufferMSWithinClusters=new double[features];
      bufferfStatistics=new double[features];
      pValue=new double[features];
      individualMean=new ArrayList<>();
      
      // First pass: per-cluster feature means, per-feature within sums of squares, and the grand
      // mean built from size-weighted cluster means.
      for (Cluster eachCluster : this.clusters) {
        memberIndex=eachCluster.getIndex();
        double ssWithin[]=new double[features];
        double eachMean[]=new double[features];
        double ssWithInPerCluster=0.0;
        for (Integer eachMemberIndex : memberIndex) {
          for (int eachFeature = 0; eachFeature < features; eachFeature++) {
            eachMean[eachFeature]+=data[eachMemberIndex][eachFeature];
          }
        }
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          eachMean[eachFeature]/=memberIndex.size();
        }
        individualMean.add(eachMean);
        for (Integer eachMemberIndex : memberIndex) {
          for (int eachFeature= 0; eachFeature< features; eachFeature++) {
            ssWithin[eachFeature]+= Math.pow(data[eachMemberIndex][eachFeature]-eachMean[eachFeature],2);
          }
          // Adds unsquared Euclidean distances from the cluster mean into the consolidated within
          // total, separate from the per-feature squared sums.
          ssWithInPerCluster+=distanceMeasure.compute(eachMean, data[eachMemberIndex]);
        }
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          // Weighting each cluster mean by size/population makes groupMean the overall mean of the
          // clustered rows. For example, means 2 and 5 for 1 and 3 of 4 rows give 0.5 + 3.75 =
          // 4.25.
          groupMean[eachFeature]+=eachMean[eachFeature]*memberIndex.size()/population;
          ssWithinAllClusters[eachFeature]+=ssWithin[eachFeature];
        }
        consolidatedSSWithin+=ssWithInPerCluster;
      }
      for (int eachCluster = 0; eachCluster < totalClusters; eachCluster++) {
          double [] ssBetween=new double[features];
          double []eachMean=individualMean.get(eachCluster);
          for (int eachFeature = 0; eachFeature < features; eachFeature++) {
            // Second pass: it needs the finished groupMean, so it cannot be folded into the first
            // loop.
            ssBetween[eachFeature]= Math.pow(eachMean[eachFeature]-groupMean[eachFeature],2);
          }
          for (int eachFeature = 0; eachFeature < features; eachFeature++) {
            ssBetweenAllClusters[eachFeature]+=clusters.get(eachCluster).getIndex().size()*ssBetween[eachFeature];;
          }
          // Unweighted Euclidean distance of each cluster mean to the grand mean. The per-feature
          // sums, by contrast, are weighted by cluster size.
          consolidatedSSBetween+=distanceMeasure.compute(eachMean, groupMean);
      }
      for (int eachFeature = 0; eachFeature < features; eachFeature++) {
        bufferMSBetweenClusters[eachFeature]=ssBetweenAllClusters[eachFeature]/dfBetwennCluster;
        bufferMSWithinClusters[eachFeature]=ssWithinAllClusters[eachFeature]/dfWithCluster;
      }
      consMSBetween=consolidatedSSBetween/dfBetwennCluster;
      // Mean squares divide the sums by the degrees of freedom.
      consMSWithin=consolidatedSSWithin/dfWithCluster;

      // Commons Math FDistribution needs positive degrees of freedom, and with one cluster
      // dfBetwennCluster is 0, so no distribution is built.
      dist= totalClusters==1 ? null : new FDistribution(dfBetwennCluster, dfWithCluster);
      if (totalClusters==1) {
        bufferfStatistics=null;
        fCritical=0.0;
      }
      else {
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          bufferfStatistics[eachFeature]=bufferMSBetweenClusters[eachFeature]/bufferMSWithinClusters[eachFeature];
          // Upper-tail probability of the observed F. A larger F between the cluster means gives a
          // smaller p-value. With one cluster this loop is skipped and pValue stays all zeros.
          pValue[eachFeature] = 1-dist.cumulativeProbability(bufferfStatistics[eachFeature]);
      }
        // The F value whose upper tail is 0.05, to compare against the per-feature and
        // consolidated statistics.
        fCritical=dist.inverseCumulativeProbability(1-significanLevel);
    }
      consolidatedFstatistics=consMSBetween/consMSWithin;
      // With one cluster the p-value is reported as 0.0, not computed.
      consolidatedPvalue=dist==null ? 0.0 : 1-dist.cumulativeProbability(consolidatedFstatistics);
      this.fStatistics=bufferfStatistics;
      break;
      
    case SILHOUETTE_COEFFICIENT:
      // Resets the -2.0 starting value so cluster means can be summed into it.
      silhouetteCoefficient=0.0;
      ArrayList<double[]> centroids=new ArrayList<>();
      for (Cluster eachCluster : this.clusters) {
        centroids.add(eachCluster.getCentroid());
      }
      for (Cluster eachCluster : this.clusters) {
        memberIndex=eachCluster.getIndex();
        double clusterMean=0.0;
        int point=0;
        for (Integer eachPointIndex : memberIndex) {
          double a=0.0,b=0.0;
          int countI=0;
          withinClusterDistance[eachClusterCount]+=distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid());
          // Skips the point itself by matching positions, not indices. This depends on both loops
          // walking the same unmodified HashSet in the same order.
          for (Integer otherPointIndex : memberIndex) {
            if (point!=countI) {
              a+=distanceMeasure.compute(data[eachPointIndex],data[otherPointIndex]);
            }
            countI++;
          }
          
          // The a term is the mean distance to the other members. The max(1, ...) divisor lets a
          // singleton cluster get a = 0 instead of dividing by zero.
          a/=Math.max(1, memberIndex.size()-1);
          // With one cluster there is no neighbour, so b = 0 and each point with a > 0 scores -1.
          if (totalClusters==1) {
            b=0.0;
          }
          else {
            // The neighbour is the cluster whose centroid is nearest to this point, excluding the
            // point's own centroid.
            double closestCluster[]=getNearestCluster(clusters,data[eachPointIndex],eachCluster.getCentroid());
            // Maps the returned centroid array back to its cluster. ArrayList.indexOf compares
            // arrays by reference, so the match relies on getNearestCluster returning the same
            // array object that getCentroid put into centroids.
            HashSet<Integer>neighbourMembers=clusters.get(centroids.indexOf(closestCluster)).getIndex();
            for (Integer neighbourPoints : neighbourMembers) {
              b+=distanceMeasure.compute(data[eachPointIndex],data[neighbourPoints]);
            }
            // The b term is the mean distance to every member of the neighbour cluster.
            b/=neighbourMembers.size();
          }
          // s = (b - a)/max(a, b). For example, a = 1 and b = 3 give 2/3, and a = 3 and b = 1 give
          // -2/3.
          double silhouetteForEachPoint=(b-a)/(Math.max(b, a));
          clusterMean+=silhouetteForEachPoint;
          point++;
        }
        // Points are averaged within their cluster first, and the cluster means are then averaged,
        // so every cluster weighs the same whatever its size.
        clusterMean/=memberIndex.size();
        silhouetteCoefficient+=clusterMean;
      }
      silhouetteCoefficient/=clusters.size();
      break;
    case CHINDEX_DBINDEX:
      for (Cluster eachCluster : clusters) {
        memberIndex=eachCluster.getIndex();
        for (Integer eachPointIndex : eachCluster.getIndex()) {
          // Computes each member distance once, squares it for the CH within sum, and adds it
          // unsquared for the DB scatter.
          double pointDistance=distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid());
          withinClusterDistance[clusterCount]+=pointDistance;
          ssWithinCH+=Math.pow(pointDistance,2);
        }
        ssBetweenCH+=Math.pow(distanceMeasure.compute(eachCluster.getCentroid(), globalCentroid),2)*(eachCluster.getIndex().size());
        withinClusterDistance[clusterCount++]/=memberIndex.size();
    }
      for (int cluster = 0; cluster < totalClusters; cluster++) {
        double max=Double.NEGATIVE_INFINITY;
        for (int otherCluster = 0; otherCluster < totalClusters; otherCluster++) {
          if (cluster!=otherCluster) {
            double val=(withinClusterDistance[cluster]+withinClusterDistance[otherCluster])/distanceMeasure.compute(clusters.get(cluster).getCentroid(), clusters.get(otherCluster).getCentroid());
            if (val>max) {
              max=val;
            }
          }
        }
        result+=max;
      }
      num=ssBetweenCH/dfBetwennCluster;
      denom=ssWithinCH/dfWithCluster;
      this.calinkskiHarabaszIndex= num/denom;
      this.daviesBouldinIndex=result/totalClusters;
      break; 
      
    case CHINDEX_DBINDEX_ANOVA:
      ssWithinAllClusters=new double[features];
      groupMean=new double[features];
      ssBetweenAllClusters=new double[features];
      bufferMSBetweenClusters=new double[features];
      bufferMSWithinClusters=new double[features];
      bufferfStatistics=new double[features];
      pValue=new double[features];
      individualMean=new ArrayList<>();
      for (Cluster eachCluster : clusters) {
        memberIndex=eachCluster.getIndex();
        for (Integer eachPointIndex : eachCluster.getIndex()) {
          double pointDistance=distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid());
          withinClusterDistance[clusterCount]+=pointDistance;
          ssWithinCH+=Math.pow(pointDistance,2);
        }
        ssBetweenCH+=Math.pow(distanceMeasure.compute(eachCluster.getCentroid(), globalCentroid),2)*(eachCluster.getIndex().size());
        clusterCount++;
        // eachClusterCount and clusterCount advance together here, so the per-cluster slot and the
        // CH bookkeeping refer to the same cluster.
        withinClusterDistance[eachClusterCount++]/=memberIndex.size();
        
        double ssWithin[]=new double[features];
        double eachMean[]=new double[features];
        double ssWithInPerCluster=0.0;
        for (Integer eachMemberIndex : memberIndex) {
          for (int eachFeature = 0; eachFeature < features; eachFeature++) {
            eachMean[eachFeature]+=data[eachMemberIndex][eachFeature];
          }
        }
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          eachMean[eachFeature]/=memberIndex.size();
        }
        individualMean.add(eachMean);
        for (Integer eachMemberIndex : memberIndex) {
          for (int eachFeature= 0; eachFeature< features; eachFeature++) {
            ssWithin[eachFeature]+= Math.pow(data[eachMemberIndex][eachFeature]-eachMean[eachFeature],2);
          }
          ssWithInPerCluster+=distanceMeasure.compute(eachMean, data[eachMemberIndex]);
        }
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          groupMean[eachFeature]+=eachMean[eachFeature]*memberIndex.size()/population;
          ssWithinAllClusters[eachFeature]+=ssWithin[eachFeature];
        }
        consolidatedSSWithin+=ssWithInPerCluster;
      }
      // DB runs only after the member loop has turned every slot into a mean, since each ratio
      // reads two clusters' scatters.
      for (int cluster = 0; cluster < totalClusters; cluster++) {
        double max=Double.NEGATIVE_INFINITY;
        for (int otherCluster = 0; otherCluster < totalClusters; otherCluster++) {
          if (cluster!=otherCluster) {
            double val=(withinClusterDistance[cluster]+withinClusterDistance[otherCluster])/distanceMeasure.compute(clusters.get(cluster).getCentroid(), clusters.get(otherCluster).getCentroid());
            if (val>max) {
              max=val;
            }
          }
        }
        result+=max;
      }
      num=ssBetweenCH/dfBetwennCluster;
      denom=ssWithinCH/dfWithCluster;
      this.calinkskiHarabaszIndex= num/denom;
      this.daviesBouldinIndex=result/totalClusters;
      
      // The between-cluster ANOVA pass needs groupMean completed over all clusters, so it follows
      // the whole member loop.
      for (int eachCluster = 0; eachCluster < totalClusters; eachCluster++) {
        double [] ssBetween=new double[features];
        double []eachMean=individualMean.get(eachCluster);
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          ssBetween[eachFeature]= Math.pow(eachMean[eachFeature]-groupMean[eachFeature],2);
        }
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          ssBetweenAllClusters[eachFeature]+=clusters.get(eachCluster).getIndex().size()*ssBetween[eachFeature];;
        }
        consolidatedSSBetween+=distanceMeasure.compute(eachMean, groupMean);
    }
    for (int eachFeature = 0; eachFeature < features; eachFeature++) {
      bufferMSBetweenClusters[eachFeature]=ssBetweenAllClusters[eachFeature]/dfBetwennCluster;
      bufferMSWithinClusters[eachFeature]=ssWithinAllClusters[eachFeature]/dfWithCluster;
    }
    consMSBetween=consolidatedSSBetween/dfBetwennCluster;
    consMSWithin=consolidatedSSWithin/dfWithCluster;

    dist= totalClusters==1 ? null : new FDistribution(dfBetwennCluster, dfWithCluster);
    if (totalClusters==1) {
      bufferfStatistics=null;
      fCritical=0.0;
    }
    else {
      for (int eachFeature = 0; eachFeature < features; eachFeature++) {
        bufferfStatistics[eachFeature]=bufferMSBetweenClusters[eachFeature]/bufferMSWithinClusters[eachFeature];
        pValue[eachFeature] = 1-dist.cumulativeProbability(bufferfStatistics[eachFeature]);
    }
      fCritical=dist.inverseCumulativeProbability(1-significanLevel);
  }
    consolidatedFstatistics=consMSBetween/consMSWithin;
    consolidatedPvalue=dist==null ? 0.0 : 1-dist.cumulativeProbability(consolidatedFstatistics);
    this.fStatistics=bufferfStatistics;
    break;
      
      
    case ALL:
      // ALL runs the silhouette, CH, DB and ANOVA accumulations in a single pass per cluster, then
      // finishes DB, CH and ANOVA in that order.
      silhouetteCoefficient=0.0;
      ssWithinAllClusters=new double[features];
      groupMean=new double[features];
      ssBetweenAllClusters=new double[features];
      bufferMSBetweenClusters=new double[features];
      bufferMSWithinClusters=new double[features];
      bufferfStatistics=new double[features];
      pValue=new double[features];
      individualMean=new ArrayList<>();
      
      ArrayList<double[]> centroids2=new ArrayList<>();
      for (Cluster eachCluster : this.clusters) {
        centroids2.add(eachCluster.getCentroid());
      }
      for (Cluster eachCluster : this.clusters) {
        memberIndex=eachCluster.getIndex();
        double clusterMean=0.0;
        int point=0;
        for (Integer eachPointIndex : memberIndex) {
          double a=0.0,b=0.0;
          int countI=0;
          // One member-to-centroid distance feeds both the DB scatter sum and, squared, the CH
          // within sum.
          double pointDistance=distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid());
          withinClusterDistance[eachClusterCount]+=pointDistance;
          ssWithinCH+=Math.pow(pointDistance,2);
          for (Integer otherPointIndex : memberIndex) {
            if (point!=countI) {
              a+=distanceMeasure.compute(data[eachPointIndex],data[otherPointIndex]);
            }
            countI++;
          }
          
          a/=Math.max(1, memberIndex.size()-1);
          if (totalClusters==1) {
            b=0.0;
          }
          else {
            double closestCluster[]=getNearestCluster(clusters,data[eachPointIndex],eachCluster.getCentroid());
            HashSet<Integer>neighbourMembers=clusters.get(centroids2.indexOf(closestCluster)).getIndex();
            for (Integer neighbourPoints : neighbourMembers) {
              b+=distanceMeasure.compute(data[eachPointIndex],data[neighbourPoints]);
            }
            b/=neighbourMembers.size();
          }
          double silhouetteForEachPoint=(b-a)/(Math.max(b, a));
          clusterMean+=silhouetteForEachPoint;
          point++;
        }
        clusterMean/=memberIndex.size();
        silhouetteCoefficient+=clusterMean;
        
        ssBetweenCH+=Math.pow(distanceMeasure.compute(eachCluster.getCentroid(), globalCentroid),2)*(eachCluster.getIndex().size());
        withinClusterDistance[eachClusterCount++]/=memberIndex.size();
      
      double ssWithin[]=new double[features];
      double eachMean[]=new double[features];
      double ssWithInPerCluster=0.0;
      for (Integer eachMemberIndex : memberIndex) {
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          eachMean[eachFeature]+=data[eachMemberIndex][eachFeature];
        }
      }
      for (int eachFeature = 0; eachFeature < features; eachFeature++) {
        eachMean[eachFeature]/=memberIndex.size();
      }
      individualMean.add(eachMean);
      for (Integer eachMemberIndex : memberIndex) {
        for (int eachFeature= 0; eachFeature< features; eachFeature++) {
          ssWithin[eachFeature]+= Math.pow(data[eachMemberIndex][eachFeature]-eachMean[eachFeature],2);
        }
        ssWithInPerCluster+=distanceMeasure.compute(eachMean, data[eachMemberIndex]);
      }
      for (int eachFeature = 0; eachFeature < features; eachFeature++) {
        groupMean[eachFeature]+=eachMean[eachFeature]*memberIndex.size()/population;
        ssWithinAllClusters[eachFeature]+=ssWithin[eachFeature];
      }
      consolidatedSSWithin+=ssWithInPerCluster;
      }
      for (int cluster = 0; cluster < totalClusters; cluster++) {
        double max=Double.NEGATIVE_INFINITY;
        for (int otherCluster = 0; otherCluster < totalClusters; otherCluster++) {
          if (cluster!=otherCluster) {
            // Uses the centroid list gathered before the loop, which holds the same arrays as the
            // clusters' getCentroid calls.
            double val=(withinClusterDistance[cluster]+withinClusterDistance[otherCluster])/distanceMeasure.compute(centroids2.get(cluster), centroids2.get(otherCluster));
            if (val>max) {
              max=val;
            }
          }
        }
        result+=max;
      }
      num=ssBetweenCH/dfBetwennCluster;
      denom=ssWithinCH/dfWithCluster;
      this.daviesBouldinIndex=result/totalClusters;
      this.calinkskiHarabaszIndex= num/denom;
      for (int eachCluster = 0; eachCluster < totalClusters; eachCluster++) {
        double [] ssBetween=new double[features];
        double []eachMean=individualMean.get(eachCluster);
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          ssBetween[eachFeature]= Math.pow(eachMean[eachFeature]-groupMean[eachFeature],2);
        }
        for (int eachFeature = 0; eachFeature < features; eachFeature++) {
          ssBetweenAllClusters[eachFeature]+=clusters.get(eachCluster).getIndex().size()*ssBetween[eachFeature];
        }
        consolidatedSSBetween+=distanceMeasure.compute(eachMean, groupMean);
    }
    for (int eachFeature = 0; eachFeature < features; eachFeature++) {
      bufferMSBetweenClusters[eachFeature]=ssBetweenAllClusters[eachFeature]/dfBetwennCluster;
      bufferMSWithinClusters[eachFeature]=ssWithinAllClusters[eachFeature]/dfWithCluster;
    }
    consMSBetween=consolidatedSSBetween/dfBetwennCluster;
    consMSWithin=consolidatedSSWithin/dfWithCluster;

    // Same single-cluster guard as in the ANOVA case: no distribution, null fStatistics and
    // fCritical 0.0.
    dist= totalClusters==1 ? null : new FDistribution(dfBetwennCluster, dfWithCluster);
    if (totalClusters==1) {
      bufferfStatistics=null;
      fCritical=0.0;
    }
    else {
      for (int eachFeature = 0; eachFeature < features; eachFeature++) {
        bufferfStatistics[eachFeature]=bufferMSBetweenClusters[eachFeature]/bufferMSWithinClusters[eachFeature];
        pValue[eachFeature] = 1-dist.cumulativeProbability(bufferfStatistics[eachFeature]);
    }
      fCritical=dist.inverseCumulativeProbability(1-significanLevel);
  }
      // The silhouette sum of per-cluster means is divided by the cluster count only here, after
      // all passes.
      silhouetteCoefficient/=clusters.size();
      consolidatedFstatistics=consMSBetween/consMSWithin;
      consolidatedPvalue=dist==null ? 0.0 : 1-dist.cumulativeProbability(consolidatedFstatistics);
      this.fStatistics=bufferfStatistics;
      break;
      
    default:
      break;
    }
  }

  /**
   * Returns the centroid nearest to point among clusters whose centroid differs element-wise from
   * currentCluster, so any cluster with identical centroid coordinates is also skipped. It returns
   * null when no cluster qualifies.
   */
  private static double[] getNearestCluster(ArrayList<Cluster> clusters, double[] point,double []currentCluster) {
    double minDistance=Double.MAX_VALUE,minCluster[]=null;
    for (Cluster eachCluster : clusters) {
      // Arrays.equals compares contents, so the point's own cluster is excluded even if its
      // centroid is a different array object.
      if (!Arrays.equals(eachCluster.getCentroid(),currentCluster)) {
        double distance=distanceMeasure.compute(point, eachCluster.getCentroid());
        if (distance<minDistance) {
          minDistance=distance;
          minCluster=eachCluster.getCentroid();
        }
      }
    }
    return minCluster;
  }
  
  // Per-feature mean over all rows of the dataset.
  protected static double[] meanOfDataset(double[][]data) {
    double sum[]=new double[data[0].length];
    for (int eachData = 0; eachData < data.length; eachData++) {
      for (int eachFeature = 0; eachFeature < sum.length; eachFeature++) {
        // Dividing each value by the row count before adding yields the mean directly. Two rows
        // with values 2 and 6 give 1 + 3 = 4.
        sum[eachFeature]+=data[eachData][eachFeature]/data.length;
      }
    }
    return sum;
  }
  
  /**
   * Standalone form of the CHINDEX branch: the same weighted between sum and squared within sum,
   * divided by k-1 and n-k, without building an instance.
   */
  public static double getCHIndex(ArrayList<Cluster> clusters,double [] globalCentroid,double[][] data) {
    double withinClusterDistance[]=new double[clusters.size()];
    int dfBetwennCluster=clusters.size()-1;
    int dfWithCluster=data.length-clusters.size();
    double ssBetweenCH=0.0,ssWithinCH=0.0;
    int clusterCount=0;
    for (Cluster eachCluster : clusters) {
      for (Integer eachPointIndex : eachCluster.getIndex()) {
        withinClusterDistance[clusterCount]+=Math.pow(distanceMeasure.compute(data[eachPointIndex], eachCluster.getCentroid()),2);
      }
      ssBetweenCH+=Math.pow(distanceMeasure.compute(eachCluster.getCentroid(), globalCentroid),2)*(eachCluster.getIndex().size());
      ssWithinCH+=withinClusterDistance[clusterCount++];
    }
    double num=ssBetweenCH/dfBetwennCluster;
    double denom=ssWithinCH/dfWithCluster;
    return num/denom;
  }
  /**
   * Null after a single-cluster run, and also when no ANOVA-bearing indicator or the categorical
   * constructor was used.
   */
  public double[] getfStatistics() {
    return fStatistics;
  }
  
  protected void setfStatistics(double[] fStatistics) {
    this.fStatistics = fStatistics;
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
  
  public double getConsolidatedFstatistics() {
    return consolidatedFstatistics;
  }
  
  protected void setConsolidatedFstatistics(double consolidatedFstatistics) {
    this.consolidatedFstatistics = consolidatedFstatistics;
  }
  
  /**
   * Returns the F critical value at the 0.95 quantile. It is 0.0 when there is one cluster or no
   * ANOVA was computed.
   */
  public double getConsolidatedFCritical() {
    return fCritical;
  }
  
  protected void setConsolidatedFCritical(double consolidatedFCritical) {
    this.fCritical = consolidatedFCritical;
  }
  
  public void setSilhouetteCoefficient(double silhouetteCoefficient) {
    this.silhouetteCoefficient=silhouetteCoefficient;
  }
  
  /**
   * Still -2.0 unless SILHOUETTE_COEFFICIENT or ALL was chosen.
   */
  protected double getSilhouetteCoefficient() {
    return this.silhouetteCoefficient;
  }
  
  /**
   * Filled only by the categorical constructor, in cluster-list order, with 0.0 for empty
   * clusters; it is null otherwise.
   */
  public double[] getPurityPercentagePerCluster() {
    return purityPercentagePerCluster;
  }
  
  protected void setPurityPercentagePerCluster(double[] purityPercentagePerCluster) {
    this.purityPercentagePerCluster = purityPercentagePerCluster;
  }
  
  /**
   * Overall majority-label percentage from the categorical constructor; 0.0 for numeric runs.
   */
  public double getPurity() {
    return this.purity;
  }
  
  protected void setPurity(double purity) {
    this.purity=purity;
  }
}
