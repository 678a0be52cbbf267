/*
 * Runs matrix-sketch anomaly detection through three public entry points and a data-export hook.
 * The list and array inputs share detect, which trains a new MatrixSketching on the whole dataset
 * and then detects over the transposed matrix of that same data. Its result carries the drift
 * flag, normal and anomaly indices and both explanation maps. The CSV entry trains on one set of
 * lines, then detects each query line separately and sorts line indices into normal and anomalous
 * by whether the sketch reported any anomaly. The Data-based override returns previously stored
 * series for export instead of detecting.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;

public class MatrixSketchingExecutor extends Executor
{
    /**
     * Execution with 2D list data
     * 
     * @param data
     * @param parameters
     * @return response
     * @throws MLException 
     */
    public QueryResult executeAlgorithm( List<List<Double>> data , MatrixSketchingParameters parameters ) throws MLException
    {
    	// Null, empty or fewer than MIN_OBSERVATIONS rows are rejected before any conversion.
    	if( data == null || data.isEmpty() || data.size() < MatrixSketchingParameters.MIN_OBSERVATIONS )
    	{
    		throw new MLException( StatusCode.BAD_REQUEST , "Insufficient observations !" , null );
    	}

    	// The list is converted to an array by getTransposedMatrix so both overloads share detect.
    	return detect( StreamingAnomalyDetector.getTransposedMatrix( data ) , parameters );
    }
    
    /**
     * Execution with 2D array data
     * 
     * @param data
     * @param parameters
     * @return response
     * @throws MLException 
     */
	public QueryResult executeAlgorithm( double data[][] , MatrixSketchingParameters parameters ) throws MLException
    {
    	if( data == null || data.length < MatrixSketchingParameters.MIN_OBSERVATIONS )
    	{
    		throw new MLException( StatusCode.BAD_REQUEST , "Insufficient observations !" , null );
    	}

    	return detect( data , parameters );
    }    
    
	/**
	 * Training must run before detect, and both calls see the same data, so every point is scored
	 * against a sketch that already includes it.
	 */
	private QueryResult detect( double data[][] , MatrixSketchingParameters parameters ) throws MLException
    {
        //Creating a new instance of MatrixSketching with the values in data points
        MatrixSketching matrixSketch	= new MatrixSketching();

        matrixSketch.train( data , StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE , parameters.isDeepExplain() , parameters.isCausalExplain() , 
        					parameters.isCustomSplit() , parameters.preScale() , parameters.getCDIdentificationWindow() , 
        					parameters.getMinDataPointsForPCMCI() , parameters.getLag() , parameters.getConceptDriftTolerance() , parameters.getCurrentGranularity() , 
        					parameters.getAttributeOrder() 
        					);
        
        // The two literal false values sit where the ensemble executor passes doADFT and
        // forceDiff, so this path always disables both.
        matrixSketch.detect( MatrixUtils.createRealMatrix( StreamingAnomalyDetector.getMatrixTranspose( data ) ) , 
	        				parameters.isCausalExplain() , false , false , parameters.isCount() , parameters.isPercentage() , 
	        				parameters.reportAsInteger() , parameters.isSuppressNegatives() , parameters.updateOnQuery() , MatrixSketchingParameters.RPCA_LEAST_SEASON , 
	        				parameters.getCriterionValue() , parameters.getCausalThreshold() , parameters.getCriterion() , 
	        				null , StreamingAnomalyDetector.getCurrentTimeInstance( 0L , parameters.getTimeZoneId() ) , StreamingAnomalyDetector.Granularity.STATIC , parameters.getAttributeOrder() , 
	        				parameters.getRpcaThreshold() , parameters.getRpcaFilterAnomaliesBelow() , parameters.getRpcaFilterUpperAnomaliesBelow() , 
	        				parameters.getRpcaFilterLowerAnomaliesBelow() 
	        				);
        
        // The drift flag is true when anomalous points in the tracker's window exceed tolerance
        // times window size; with tolerance 0.75 and a window of 20, that takes more than 15.
        return new QueryResult(	matrixSketch.getSketch().getConceptDriftTracker().isDriftIdentified() ,
								matrixSketch.getNormalIndices() ,
								matrixSketch.getAnomalyIndices() , 
								matrixSketch.getExplanation() , 
								matrixSketch.getDeepExplanation()
								);
    }
        
    /**
     * Execution with CSV data
     * 
     * @param trainData
     * @param queryData
     * @param parameters
     * @return response
     * @throws MLException 
     */
    public QueryResult executeAlgorithm(List<String> trainData, List<String> queryData, MatrixSketchingParameters parameters) throws MLException
    {
    	if ( trainData == null || trainData.isEmpty() || trainData.size() < MatrixSketchingParameters.MIN_OBSERVATIONS )
    	{
            // The count in the message is fixed text; the check itself uses MIN_OBSERVATIONS.
            throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations in trainData, atleast 7 records are required !", null);
        }
    	
    	// At least one query line is needed, since each line is detected on its own.
    	if ( queryData == null || queryData.isEmpty() )
    	{
            throw new MLException(StatusCode.BAD_REQUEST, "Insufficient observations in queryData , atleast 1 record is required !", null);
        }
    	
    	boolean deepExplain							= parameters.isDeepExplain();
        // The feature count is the number of comma-separated fields in the first training line;
        // for "1.5,2,3" it is 3, while String.split drops trailing empty fields, so "1,2," gives
        // 2. Every query line is shaped with this count.
        int featureSpace							= trainData.get( 0 ).split( "," ).length;
        
        //Creating a new instance of MatrixSketching with the values in train data points
        MatrixSketching matrixSketch	= new MatrixSketching();
        // Unlike detect, this path takes the sketching algorithm from the parameters instead of
        // fixing SKETCH_UPDATE.
        matrixSketch.train( 	StreamingAnomalyDetector.getDataMatrix( trainData ) , parameters.getSketchingAlgorithm() , deepExplain , parameters.isCausalExplain() , 
				parameters.isCustomSplit() , parameters.preScale() , parameters.getCDIdentificationWindow() , 
				parameters.getMinDataPointsForPCMCI() , parameters.getLag() , parameters.getConceptDriftTolerance() , 
				parameters.getCurrentGranularity() , parameters.getAttributeOrder() 
				);
        
        int queryPoints												= queryData.size();
        List<Integer> normalIndices									= new ArrayList<Integer>();								//normal points, query data
        List<Integer> anomalyIndices								= new ArrayList<Integer>();								//anomaly points, query data
        List<Integer> eachAnomalyIndicesList						= null;
        // Exactly one of the two explanation maps is created, chosen by deepExplain; the other is
        // returned as null.
        Map<Integer, Map<String, Double>> explanation 				= deepExplain ? null : new HashMap<>();
        Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation	= deepExplain ? new HashMap<>() : null;

        for ( int eachRecord = 0; eachRecord < queryPoints; eachRecord++ )
        {
            // Each query line becomes its own single-record matrix, so anomaly indices from this
            // call refer to positions within that one record.
            matrixSketch.detect( MatrixUtils.createRealMatrix( StreamingAnomalyDetector.getTransposedDataMatrix( queryData.get( eachRecord ) , featureSpace ) ) , 
			        				parameters.isCausalExplain() , false , false , parameters.isCount() , parameters.isPercentage() , 
			        				parameters.reportAsInteger() , parameters.isSuppressNegatives() , parameters.updateOnQuery() , MatrixSketchingParameters.RPCA_LEAST_SEASON , 
			        				parameters.getCriterionValue() , parameters.getCausalThreshold() , parameters.getCriterion() , 
			        				null , StreamingAnomalyDetector.getCurrentTimeInstance( 0L , parameters.getTimeZoneId() ) , StreamingAnomalyDetector.Granularity.STATIC , parameters.getAttributeOrder() , 
			        				parameters.getRpcaThreshold() , parameters.getRpcaFilterAnomaliesBelow() , parameters.getRpcaFilterUpperAnomaliesBelow() , 
			        				parameters.getRpcaFilterLowerAnomaliesBelow() 
			        				);  
            
            eachAnomalyIndicesList		= matrixSketch.getAnomalyIndices();
            
            // An empty list marks the whole line as normal; any reported index marks it anomalous.
            if ( eachAnomalyIndicesList.isEmpty() )//If there are no anomalies
            {
                normalIndices.add( eachRecord );        //Adding each normal point index to normal point list
            }
            else
            {
                anomalyIndices.add( eachRecord );
                
                if ( deepExplain )
                {
                    // Key 0 is the only position in a one-record batch, and it is stored under the
                    // line's index in queryData instead.
                    deepExplanation.put( eachRecord , matrixSketch.getDeepExplanation().get( 0 ) );
                }
                else
                {
                    explanation.put( eachRecord , matrixSketch.getExplanation().get( 0 ) );
                }
            }
        }

        // Drift is always reported as false for CSV queries.
        return new QueryResult( 	false , normalIndices , anomalyIndices , 
        							explanation , deepExplanation
        						);
    }

    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException
    {
        // Any other AlgorithmParameters subtype makes this cast throw ClassCastException.
        MatrixSketchingParameters parameters	= (MatrixSketchingParameters) algorithmParameters;
        // Reads stored series for the model id given in the parameters; no detection runs on this
        // path.
        Map<String, List<Double>> dataList				= new MatrixSketchingQuery().getData( parameters.getModelIdForDataExport() , parameters.getZuidForDataExport() );

        return new DataExport().setDataList( dataList );
    }

    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException
    {
    }
}
