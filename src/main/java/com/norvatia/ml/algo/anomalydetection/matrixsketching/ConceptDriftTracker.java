package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps one flag per data point over a sliding window and reports drift when the anomalous share
 * of the window exceeds the tolerance.
 */
public class ConceptDriftTracker implements Serializable
{
    /**
     * 02L is an octal literal equal to 2; changing it breaks Java deserialization of stored
     * trackers.
     */
    private static final long serialVersionUID 	= 02L;
    private int cdIdentificationWindow 			= MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT;
    private int currentCount						= 0;
    private double conceptDriftTolerance 			= 0.75;
    private LinkedList<Boolean> anomalyChronology 	= null;
    /**
     * Trackers serialized before version 1 lack this field; update() rebuilds it to match
     * anomalyChronology.
     */
    @VersionFieldSerializer.Since( 1 ) 
    private LinkedList<HashSet<String>> detectedAttributesChronology	= null; 

    /**
     * Used to track concept drifts, sent as part of execution results.
     */
    public ConceptDriftTracker( ) { this.anomalyChronology = new LinkedList<Boolean>( ); this.detectedAttributesChronology = new LinkedList<>(); }

    /**
     * Initializes the tracking process
     *
     * @param cdIdentificationWindow        - number of data points to identify concept drift
     * @param conceptDriftTolerance          - % of anomalies
     */
    protected ConceptDriftTracker( int cdIdentificationWindow, double conceptDriftTolerance )
    {
        this.cdIdentificationWindow  		= cdIdentificationWindow;
        this.conceptDriftTolerance 	= conceptDriftTolerance;
        this.anomalyChronology 		= new LinkedList<Boolean>( );
        this.detectedAttributesChronology	= new LinkedList<>();
    }

    /**
     * Returns whether a concept drift been identified.
     */
    public boolean isDriftIdentified( )
    {
        // Strictly greater than: with a window of 100 and tolerance 0.75, drift needs 76
        // anomalies.
        return currentCount > conceptDriftTolerance * cdIdentificationWindow;
    }

    /**
     * Updates data based on the current processing set.
     *
     * @param currentAnomalyIndices 		- indices which are anomalies in the current batch
     * @param currentMatrixSize     		- size of the current batch
     */
    protected void update( List<Integer> currentAnomalyIndices, int currentMatrixSize )
    {
    
    		//initialize the attributes chronology if empty
		if( detectedAttributesChronology.isEmpty() && !anomalyChronology.isEmpty() )
        {
			// Adds one empty set per existing flag so both lists stay index-aligned, as the paired
			// removals below require.
			int chronologyDimension = anomalyChronology.size();
			while( chronologyDimension > 0 )
			{
				chronologyDimension--;
				detectedAttributesChronology.add( new HashSet<>() );
			}
		}
		
    		//Clearing expired data to track for concept drift
        if ( anomalyChronology.size() >= cdIdentificationWindow )
        {
            // Once the window is full, drops as many oldest entries as the new batch adds. If the
            // window is not yet full, nothing is dropped, so the size can exceed the window: 8
            // held, a window of 10 and a batch of 3 gives 11.
            for ( int eachRemoval = 0; eachRemoval < currentMatrixSize && !anomalyChronology.isEmpty(); eachRemoval++ )
            {
                if ( anomalyChronology.removeFirst() )
                {
                    currentCount--;
                }
                detectedAttributesChronology.removeFirst();
            }
        }

        //Looping through current anomaly indices and adding 'true' / 'false' values based on the index of DP's in window
        for ( int eachSample = 0; eachSample < currentMatrixSize; eachSample++ )
        {
            // Indices are relative to the current batch; null means no anomalies, and out-of-range
            // or duplicate indices add nothing extra.
            if ( currentAnomalyIndices != null && currentAnomalyIndices.contains( eachSample ) )
            {
                anomalyChronology.add( true );
                currentCount++;
            }
            else
            {
                anomalyChronology.add( false );
            }
            
            // One empty set per point, filled later by updateDetectedAttributesChronology.
            detectedAttributesChronology.add( new HashSet<String>() );
        }
    }
    
    /**
     * Adds the detected attributes to the chronology entry of an anomaly in the current batch
     */
    protected void updateDetectedAttributesChronology( int index , int currentBatch , HashSet<String> detectedAttributes )
    {
		// Must follow update() for the same batch. With 12 entries, currentBatch 5 and index 2,
		// the entry at position 9 is updated.
		int chronologyIndex = detectedAttributesChronology.size() - currentBatch;
	    	detectedAttributesChronology.get( chronologyIndex + index ).addAll( detectedAttributes );
    }

    /**
     * Used to track the window to be considered for concept drift tracking
     */
    protected void updateCDIdentificationWindow( int cdIdentificationWindow )
    {
        this.cdIdentificationWindow  	= cdIdentificationWindow;

        //Clearing expired data
        while ( anomalyChronology.size() > cdIdentificationWindow )
        {
            if ( anomalyChronology.removeFirst() )
            {
                currentCount--;
            }
            if ( detectedAttributesChronology != null && !detectedAttributesChronology.isEmpty() )
            {
                detectedAttributesChronology.removeFirst();
            }
        }
    }

    /**
     * Resets the drift tracking.
     */
    protected void restartConceptDriftTracking( )
    {
        this.currentCount 			= 0;
        this.anomalyChronology 		= new LinkedList<>( );
        this.detectedAttributesChronology	= new LinkedList<>( );
    }

    /** Getters Setters **/

    protected int getCDIdentificationWindow( )
    {
        return cdIdentificationWindow;
    }

    protected double getConceptDriftTolerance( )
    {
        return conceptDriftTolerance;
    }

	/**
	 * Returns the live list, not a copy.
	 */
	public LinkedList<HashSet<String>> getDetectedAttributesChronology() {
		return detectedAttributesChronology;
	}

	public void setDetectedAttributesChronology(LinkedList<HashSet<String>> detectedAttributesChronology) {
		this.detectedAttributesChronology = detectedAttributesChronology;
	}
}
