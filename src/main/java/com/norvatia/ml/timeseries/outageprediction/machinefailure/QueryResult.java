/*
 * Turns per-outage slope measurements into explanation records and renders them as JSON. A parent
 * QueryResult is built by one of two constructors. One compares a target slope plus feature slopes
 * against per-series BasicStatistics, and the other compares a single slope against one
 * distribution per outage. Each outage becomes a child QueryResult holding a severity ratio, a
 * mitigation time and distances to the mean and thresholds, kept in array fields in the first mode
 * and in scalar fields in the second. The parent keeps the children and the outage timestamps in
 * matching order, and toJSON pairs them by index.
 */
package com.norvatia.ml.timeseries.outageprediction.machinefailure;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.outageprediction.preprocess.OutagePredictionPreprocess;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse
{

  private double targetSlope;
  private double mitigationTime;
  private double severityRatio;
  /**
   * Holds the feature slopes that fell outside their thresholds, with 0 for features inside them;
   * it becomes null when no feature did.
   */
  private double[] featureSlopes = null;
  /**
   * In per-feature results, index 0 refers to the target and index i to the feature at
   * featureSlopes[i-1]; unset bound slots stay 0.
   */
  private double[] distanceFromMean;
  private double[] distanceFromUpperBound;
  private double[] distanceFromLowerBound;
  /**
   * Set only on the parent, where entry i is the JSON key for results[i].
   */
  private long[] outageTimeStamps = null;
  private QueryResult[] results = null;
  /**
   * Multivariate children use these scalar fields and leave the distance arrays null.
   */
  private double distFromMean= 0.0;
  private double distFromLowerThresh= 0.0;
  private double distFromUpperThresh= 0.0;
  private long outageTimeStamp= 0;
  
  public QueryResult()
  {
    
  }

  /**
   * Row i of featureSlopes and of outagesDistributions belongs to outage i. All three outer
   * lengths must match, or BAD_REQUEST is thrown before any child is built.
   */
  public QueryResult(double[] slopesOfTarget, double[][] featureSlopes,BasicStatistics[][] outagesDistributions, long[] outages,MachineFailureParameters params) throws MLException
  {
    int numOfOutages = slopesOfTarget.length;

    if(numOfOutages != featureSlopes.length){
      throw new MLException(StatusCode.BAD_REQUEST, "number of slopes of target and features not the same ! ", null, null);
    }
    if(numOfOutages != outagesDistributions.length)
    {
      throw new MLException(StatusCode.BAD_REQUEST, "number of slopes of target and distributions not the same ! ", null, null);
    }
    QueryResult [] outagesResults = new QueryResult[numOfOutages];
    double currSlope = 0.0;
    double [] currFeatureSlopes = null;
    BasicStatistics [] currOutageDistributions =  null;
    QueryResult currOutageResult =  null;
    for(int currIndex = 0; currIndex < numOfOutages; currIndex++) {
      currSlope  = slopesOfTarget[currIndex];
      currFeatureSlopes = featureSlopes[currIndex];
      currOutageDistributions = outagesDistributions[currIndex];
      currOutageResult =  getCurrInstanceOutagesResult(currSlope,currFeatureSlopes,currOutageDistributions,params);
      if(currOutageResult != null)
      {
        outagesResults[currIndex] = currOutageResult;
      }
    }
    // toJSON reads one timestamp per result, so outages needs at least numOfOutages entries.
    setOutageTimeStamps(outages);
    
    setResults(outagesResults);
  }
  
  public QueryResult(ArrayList<Double> slopesOfTargetsThatMightLeadToOutage, ArrayList<BasicStatistics> distributionsOfBatchesThatMightLeadToOutage,
      long[] outages, double severityFactor, int windowSize) throws MLException
  {
    // outages is indexed by the same counter, so a shorter array throws
    // ArrayIndexOutOfBoundsException.
    int numOfOutages = slopesOfTargetsThatMightLeadToOutage.size();
    if (numOfOutages != distributionsOfBatchesThatMightLeadToOutage.size())
    {
      throw new MLException(StatusCode.BAD_REQUEST, "number of slopes of target and distributions not the same ! ", null);
    }
    QueryResult[] outagesResults = new QueryResult[numOfOutages];
    for(int currIndex = 0; currIndex < numOfOutages; currIndex++)
    {
      double currSlope = slopesOfTargetsThatMightLeadToOutage.get(currIndex);
      outagesResults[currIndex] = getCurrInstanceOutagesResultMultivariate(currSlope, 
          distributionsOfBatchesThatMightLeadToOutage.get(currIndex), severityFactor, windowSize, outages[currIndex]);
    }
    setOutageTimeStamps(outages);
    setResults(outagesResults);
  }

  /**
   * Builds one object holding an explanations array, in which each entry maps a timestamp string
   * to that outage's fields, for example {"42": {...}}. The object is returned inside a
   * single-element JSONArray.
   */
  public JSONArray toJSON()
  {
    JSONObject array = new JSONObject();
    QueryResult[] results = this.results;
    long [] outageTimeStamps = getOutageTimeStamps() ;
    int cnt =0;
    // A child or a default-constructed instance has no results and produces an empty explanations
    // list.
    if (results == null)
    {
      array.put("explanations", new JSONArray());
    }
    else
    {
      JSONArray explanationsArray = new JSONArray();
      for (QueryResult res : results)
      {
        JSONObject explanations = new JSONObject().put("severityRatio", res.getSeverityRatio())
            .put("targetSlopeAtTimeOfOutage", res.getTargetSlope())
            .put("featureSlopesAtTimeOfOutage", res.getFeatureSlopes())
            .put("mitigationTime", res.getMitigationTime())
            // a multivariate result holds its distances as single values
            .put("distanceFromMean", res.getDistanceFromMean() != null ? (Object) res.getDistanceFromMean() : res.distFromMean)
            .put("distanceFromLowerBound", res.getDistFromLowerBound() != null ? (Object) res.getDistFromLowerBound() : res.distFromLowerThresh)
            .put("distanceFromUpperBound", res.getDistFromUpperBound() != null ? (Object) res.getDistFromUpperBound() : res.distFromUpperThresh);
        explanationsArray.put(new JSONObject().put( String.valueOf(outageTimeStamps[cnt]) ,explanations));
        cnt++;
      }
      array.put("explanations", explanationsArray);
    }
    return new JSONArray().put(array);
  }

  /**
   * Distribution 0 describes the target slope and distribution i describes featureSlopes[i-1],
   * which is why the length must be the feature count plus one.
   */
  private QueryResult getCurrInstanceOutagesResult(double slope, double[] featureSlopes, BasicStatistics[] outageDistribution, MachineFailureParameters params) throws MLException
  {
    if (featureSlopes.length + 1 != outageDistribution.length)
    {
      throw new MLException(StatusCode.BAD_REQUEST, "number of distributions is not of required length ! ", null, null);
    }

    double severityratio = 0.0;
    double severityFactor = params.getSeverityFactor();
    QueryResult res = new QueryResult();
    int numOfFeatures = featureSlopes.length;
    double[] distFromMean = new double[numOfFeatures + 1];
    double[] distFromUpperBounds = new double[numOfFeatures + 1];
    double[] distFromLowerBounds = new double[numOfFeatures + 1];
    res.setTargetSlope(slope);
    distFromMean[0] = (Math.abs(slope - outageDistribution[0].getMean()));
    double lowerDifference = Math.abs(slope - outageDistribution[0].getLowerThreshold(severityFactor));
    double upperDifference = Math.abs(slope - outageDistribution[0].getUpperThreshold(severityFactor));
    // Only the nearer threshold is used, giving its distance, a severity ratio of distance over
    // the threshold value, and a mitigation time. For example, with lower 0.5, upper 1.5 and slope
    // 2 the differences are 1.5 and 0.5, so the upper side is chosen and severity is 0.5 / 1.5 =
    // 0.33. A tie goes to the upper side, and a zero threshold makes the ratio Infinity or NaN.
    if (lowerDifference < upperDifference)
    {
      distFromLowerBounds[0] = lowerDifference;
      severityratio = lowerDifference / outageDistribution[0].getLowerThreshold(severityFactor);
      res.setSeverityRatio(severityratio);
      res.findOutageTime(outageDistribution[0].getLowerThreshold(severityFactor), slope, params.getOutageWindow());
    }
    else
    {
      distFromUpperBounds[0] = upperDifference;
      severityratio = upperDifference / outageDistribution[0].getUpperThreshold(severityFactor);
      res.setSeverityRatio(severityratio);
      res.findOutageTime(outageDistribution[0].getUpperThreshold(severityFactor), slope, params.getOutageWindow());
    }

    double [] featureSlopesThatMightBeAReasonForOutage = new double[featureSlopes.length];
    // Features inside [lower, upper] keep 0 in the flagged array and in both bound arrays, but
    // their distance from the mean is still recorded. For a flagged feature, a tie again goes to
    // the upper bound.
    for (int index = 1; index < numOfFeatures + 1; index++)
    {
      double currFeatureSlope = featureSlopes[index - 1];
      distFromMean[index] = Math.abs(currFeatureSlope - outageDistribution[index].getMean());
      double lowerthresh = outageDistribution[index].getLowerThreshold(severityFactor);
      double upperthresh = outageDistribution[index].getUpperThreshold(severityFactor);
      if ((currFeatureSlope < lowerthresh) || (currFeatureSlope > upperthresh))
      {
        upperDifference = Math.abs(currFeatureSlope - upperthresh);
        lowerDifference = Math.abs(currFeatureSlope - lowerthresh);
        featureSlopesThatMightBeAReasonForOutage[index - 1] = currFeatureSlope;
        if (lowerDifference < upperDifference)
        {
          distFromLowerBounds[index] = lowerDifference;
        }
        else { distFromUpperBounds[index] = upperDifference; }
      }
    }
    // If the helper reports all flagged entries equal and the first is 0.0, no feature left its
    // band, so featureSlopes becomes null. toJSON then omits it, because org.json's put with a
    // null value removes the key.
    boolean same = new OutagePredictionPreprocess().areAllElementsSame(featureSlopesThatMightBeAReasonForOutage);
    res.setFeatureSlopes(featureSlopesThatMightBeAReasonForOutage);
    if (same && featureSlopesThatMightBeAReasonForOutage[0] == 0.0)
    {
      res.setFeatureSlopes(null);
    }
    res.setDistanceFromMean(distFromMean);
    res.setDistFromLowerBound(distFromLowerBounds);
    res.setDistFromUpperBound(distFromUpperBounds);

    return res;
  }
  
  
  /**
   * The nearer threshold still drives the severity ratio and mitigation time. At the end, however,
   * both threshold distances are stored, replacing the single value set inside the branch, and the
   * child keeps its own timestamp.
   */
  public QueryResult getCurrInstanceOutagesResultMultivariate(double slope,  BasicStatistics outageDistribution, double severityFactor, int windowSize, long outageTimeStamp) throws MLException
  {
    QueryResult result = new QueryResult();
    double severityratio = 0.0;
    result.setTargetSlope(slope);
    double distFromMean = Math.abs(slope - outageDistribution.getMean());
    double lowerDifference = Math.abs(slope - outageDistribution.getLowerThreshold(severityFactor));
    double upperDifference = Math.abs(slope - outageDistribution.getUpperThreshold(severityFactor));
    if (lowerDifference < upperDifference)
    {
      severityratio = lowerDifference / outageDistribution.getLowerThreshold(severityFactor);
      result.setDistFromLowerBound(lowerDifference);
      result.setSeverityRatio(severityratio);
      result.findOutageTime(outageDistribution.getLowerThreshold(severityFactor), slope, windowSize);
    }
    else
    {
      severityratio = upperDifference / outageDistribution.getUpperThreshold(severityFactor);
      result.setDistFromUpperBound(upperDifference);
      result.setSeverityRatio(severityratio);
      result.findOutageTime(outageDistribution.getUpperThreshold(severityFactor), slope, windowSize);
    }
    result.setDistanceFromMean(distFromMean);
    result.setDistFromLowerBound(lowerDifference);
    result.setDistFromUpperBound(upperDifference);
    result.setOutageTimeStamps(outageTimeStamp);
    return result;
  }

  /**
   * The long overload sets a child's single timestamp, and the long[] overload sets the parent's
   * list.
   */
  private void setOutageTimeStamps(long outageTimeStamp)
  {
    this.outageTimeStamp = outageTimeStamp;
  }

  /**
   * These scalar overloads forward to the public scalar setters. The double[] overloads with the
   * same names fill the per-feature arrays instead.
   */
  private void setDistFromUpperBound(double upperDifference)
  {
    setDistFromUpperThresh(upperDifference);
  }

  private void setDistFromLowerBound(double lowerDifference)
  {
    setDistFromLowerThresh(lowerDifference);
  }

  private void setDistanceFromMean(double distFromMean)
  {
    setDistFromMean(distFromMean);
  }

  /**
   * Projects both slopes over one window of numOfInstantsPerBatch instants and passes the end
   * values on. For example, threshold 2, current 1 and window 10 give y values of 20 and 10.
   */
  public void findOutageTime(double thresholdSlope, double currSlope, int numOfInstantsPerBatch)
  {
    double slopeOfThreshold = thresholdSlope;
    double slopeOfCurrentInstant = currSlope;
    double xpointThresh = numOfInstantsPerBatch;
    double ypointThresh = xpointThresh * slopeOfThreshold;
    double xpointCurr = numOfInstantsPerBatch;
    double ypointCurr = xpointCurr * slopeOfCurrentInstant;
    setMitigationTime(calculateOutageTime(ypointThresh,ypointCurr,slopeOfThreshold,slopeOfCurrentInstant));
  }

  /**
   * Computes 1 / (|y2 - y1| * |1/m1 - 1/m2|), which with y = w*m reduces to |m1*m2| /
   * (w*(m1-m2)^2). In the example, |10 - 20| = 10 and |1/2 - 1| = 0.5, so the result is 1 / 5 =
   * 0.2. Equal slopes make the denominator 0, and double division then yields Infinity without an
   * exception.
   */
  private double calculateOutageTime(double y1, double y2, double m1, double m2)
  {
    return 1/((Math.abs(y2-y1))*Math.abs((1/m1)-(1/m2)));
  }
  
  /**
   * The array is kept by reference, with null entries allowed where the loop skipped a child.
   */
  private void setResults(QueryResult[] outagesResults)
  {
    this.results = outagesResults;
  }
  
  public QueryResult[] getResults()
  {
    return this.results;
  }

  private void setMitigationTime(double timeLeft)
  {
    this.mitigationTime = timeLeft;
  }
  
  public double getMitigationTime()
  {
    return this.mitigationTime;
  }

  private void setTargetSlope(double slope)
  {
    this.targetSlope = slope;
  }
  
  public double getTargetSlope()
  {
    return this.targetSlope;
  }

  private void setFeatureSlopes(double [] slope)
  {
    this.featureSlopes = slope;
  }

  public double[] getFeatureSlopes()
  {
    return this.featureSlopes;
  }

  private void setDistanceFromMean(double [] distFromMean)
  {
    this.distanceFromMean = distFromMean;
  }

  public double[] getDistanceFromMean()
  {
    return this.distanceFromMean;
  }
  
  private void setDistFromUpperBound(double[] dist)
  {
    this.distanceFromUpperBound = dist;
  }

  public double [] getDistFromUpperBound()
  {
    return this.distanceFromUpperBound;
  }

  private void setDistFromLowerBound(double [] dist)
  {
    this.distanceFromLowerBound = dist;
  }

  public double [] getDistFromLowerBound()
  {
    return this.distanceFromLowerBound;
  }

  private void setOutageTimeStamps(long [] outages)
  {
    this.outageTimeStamps = outages;
  }

  public long[] getOutageTimeStamps()
  {
    return this.outageTimeStamps;
  }
  
  public double getSeverityRatio()
  {
    return this.severityRatio;
  }

  private void setSeverityRatio(double ratios)
  {
    this.severityRatio = ratios;
  }

  public long getOutageTimeStamp()
  {
    return outageTimeStamp;
  }

  public void setOutageTimeStamp(long outageTimeStamp)
  {
    this.outageTimeStamp = outageTimeStamp;
  }

  /**
   * toJSON falls back to these scalar values whenever the matching distance array is null, which
   * is the multivariate case.
   */
  public double getDistFromLowerThresh()
  {
    return distFromLowerThresh;
  }

  public void setDistFromLowerThresh(double distFromLowerThresh)
  {
    this.distFromLowerThresh = distFromLowerThresh;
  }

  public double getDistFromUpperThresh()
  {
    return distFromUpperThresh;
  }

  public void setDistFromUpperThresh(double distFromUpperThresh)
  {
    this.distFromUpperThresh = distFromUpperThresh;
  }

  public double getDistFromMean()
  {
    return distFromMean;
  }

  public void setDistFromMean(double distFromMean)
  {
    this.distFromMean = distFromMean;
  }

}
