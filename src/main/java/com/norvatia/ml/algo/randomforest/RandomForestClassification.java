/*
 * Builds a classification forest from labelled rows and predicts classes for query rows by
 * majority vote. randomForestBuilder first drops zero-variance feature columns, then grows every
 * tree in parallel on its own class-stratified bootstrap sample. Each tree is scored on that
 * sample and on the rows it never drew; failed trees are set aside through keepBuiltTrees, and
 * only the kept trees' scores are averaged. randomForestQuery needs a forest built this way, since
 * it removes the same recorded columns from the queries before asking every tree and voting per
 * query row.
 */
package com.norvatia.ml.algo.randomforest;

import com.norvatia.ml.algo.decisiontree.DTreeParameters;
import com.norvatia.ml.algo.decisiontree.DecisionTreeBuilder;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

public class RandomForestClassification extends RandomForest {
	@Override
	
    public RandomForest randomForestBuilder(LabelledData data,AlgorithmParameters algorithmParameters) throws MLException {
		// Takes the width of the first row as the feature count, counted before any columns are
		// removed, so an empty feature list fails here.
		featureSize = data.getFeatures().get(0).size();
		// algorithmParameters must be a RandomForestParameters; any other type fails this cast
		// before any tree is grown.
		int numTrees = ((RandomForestParameters) algorithmParameters).getNumTrees();
	  	TreeNode[] randomForest = new TreeNode[numTrees]; 
	  	double[] oobAccuracy = new double[numTrees];
	  	double[] trainingPointsAccuracy = new double[numTrees]; 
	  	DecisionTreeBuilder zeroVarianceRemover = new DecisionTreeBuilder();
		ArrayList<Integer> zeroVarianceFeatureIndices = zeroVarianceRemover.zeroVarianceFIdxRetreiever(data.getFeatures());
		// Every tree below samples from these reduced rows, so no tree sees the zero-variance
		// columns; the indices are stored on the forest at the end for use on queries.
		ArrayList<ArrayList<Double>> features =zeroVarianceRemover.zeroVarianceFeaturesRemover(data.getFeatures(),zeroVarianceFeatureIndices);
		ArrayList<Double> target = data.getTarget();
		// Each task writes only its own slot of the three arrays, so no two parallel tasks write
		// the same slot, and the shared features and target lists are only read.
		IntStream.range(0,numTrees).parallel().forEach(numTreesBuilt->{
		try {
	  	// The distinct class labels in hash-set order; that order only decides which class the
	  	// draws start with.
	  	HashSet < Double > k_HashSet = new HashSet <Double> (target);
        Iterator<Double> k_Iterator = k_HashSet.iterator();
  		final double classes[] = new double[k_HashSet.size()];
        for(int each_class_iterator = 0; each_class_iterator < k_HashSet.size(); each_class_iterator++) {
         	 double k_iterator_value = k_Iterator.next();
         	 classes[each_class_iterator] = k_iterator_value;
          }
        ArrayList<Integer> final_index_array = new ArrayList<Integer>();
        for(int each_class_iterator = 0; each_class_iterator < classes.length; each_class_iterator++) {
         	 ArrayList<Integer> each_class_index = new ArrayList<Integer>();
         	 for(int each_targetmatrix_iterator = 0; each_targetmatrix_iterator < target.size() ; each_targetmatrix_iterator++){
				        if(target.get(each_targetmatrix_iterator) == classes[each_class_iterator]) {
				        	 each_class_index.add(each_targetmatrix_iterator);
								}
							}
							Random random = new Random();
				        for(int each_class_index_iterator = 0; each_class_index_iterator < each_class_index.size(); each_class_index_iterator++){
								     // Draws, with replacement, as many rows from each class as
								     // that class holds, so the sample keeps the class counts.
								     // With targets [0,0,1], the two draws for class 0 come from
								     // rows 0 and 1, and the one draw for class 1 is always row 2.
								     final_index_array.add(each_class_index.get(random.nextInt(each_class_index.size())));
							}  
          }
        // final_index_array has exactly target.size() entries (one draw per row), so this loop
        // counts how often each row was drawn; rows with a count of 0 form the out-of-bag set.
        int count_of_repition[] = new int[target.size()];
			  for( int each_value_iterator = 0; each_value_iterator < target.size(); each_value_iterator++) {
				   count_of_repition[final_index_array.get(each_value_iterator)]++;
			  }
			  ArrayList<ArrayList<Double>> feature_oob_ArrayList =new  ArrayList<ArrayList<Double>> ();
			  ArrayList<Double> target_oob_ArrayList =new  ArrayList<Double> ();
			  for( int each_value_oob = 0; each_value_oob < target.size(); each_value_oob++) {
				    if(count_of_repition[each_value_oob] == 0) {   
					     feature_oob_ArrayList.add(features.get(each_value_oob));
					     target_oob_ArrayList.add(target.get(each_value_oob));
				    }
			  }
			  ArrayList <ArrayList <Double>> feature_bootstrappedArrayList = new ArrayList<ArrayList <Double>> ();
			  ArrayList < Double  > target_bootstrappedArrayList = new ArrayList<Double> ();
			  for(  int each_value_bootstrapper = 0; each_value_bootstrapper < target.size(); each_value_bootstrapper++) 
			  {	  
				    // Each drawn row is copied into a new list, so a row drawn twice gives two
				    // separate lists, and the lists handed to the tree builder are not the shared
				    // feature rows.
				    feature_bootstrappedArrayList.add(new ArrayList(features.get(final_index_array.get(each_value_bootstrapper))));
				    target_bootstrappedArrayList.add(target.get(final_index_array.get(each_value_bootstrapper)));
			  }
			  Random random = new Random();
			  // Both shuffles use a Random with the same seed on lists of the same length, so they
			  // apply the same permutation and each bootstrapped row stays paired with its target.
			  int random_shuffler = random.nextInt(25);
			  Collections.shuffle(feature_bootstrappedArrayList,new Random(random_shuffler));
			  Collections.shuffle(target_bootstrappedArrayList,new Random(random_shuffler));
			  DecisionTreeBuilder treeBuilder = new DecisionTreeBuilder();
			  DTreeParameters dtreeParameters = new DTreeParameters();

				dtreeParameters.setMinSampleSplit(((RandomForestParameters)algorithmParameters).getMinSampleSplit());
				dtreeParameters.setMaxDepth(((RandomForestParameters)algorithmParameters).getMaxDepth());
				dtreeParameters.setTargetType(((RandomForestParameters)algorithmParameters).getTargetType());
				  
			  TreeNode eachTree = treeBuilder.dTreeBuilder(dtreeParameters.getTargetType(), feature_bootstrappedArrayList, target_bootstrappedArrayList, dtreeParameters.getMinSampleSplit(), dtreeParameters.getMaxDepth());
			  randomForest[numTreesBuilt] = eachTree;
			  // Each tree is scored on its out-of-bag rows and on its own bootstrap sample. If
			  // building or either query throws, the catch below clears the slot, so a tree is
			  // kept only when both scores exist.
			  oobAccuracy[numTreesBuilt]= treeBuilder.classificationAccuracy(target_oob_ArrayList,treeBuilder.query(eachTree,dtreeParameters.getTargetType(), feature_oob_ArrayList));
			  trainingPointsAccuracy[numTreesBuilt]= treeBuilder.classificationAccuracy(target_bootstrappedArrayList,treeBuilder.query(eachTree,dtreeParameters.getTargetType(), feature_bootstrappedArrayList));
		}
		catch(Exception e) {
			randomForest[numTreesBuilt] = null; // a tree that could not be built or scored is left out
		}});
		// keepBuiltTrees throws when every slot is null, and the means read only the kept slots,
		// so a failed tree's unset 0 scores never pull the averages down.
		int[] built = keepBuiltTrees(randomForest);
		classificationAccuracy = meanOfBuilt(trainingPointsAccuracy, built);
		double oobMean = meanOfBuilt(oobAccuracy, built);
		// A NaN out-of-bag mean is reported as 0 rather than passed on.
		outOfBagClassificationAccuracy	= (Double.isNaN(oobMean))?0:oobMean;
		this.zeroVarianceFeatureIndices =zeroVarianceFeatureIndices;
		return this;
	}

	@Override
	public ArrayList<Double> randomForestQuery(ArrayList<ArrayList<Double>> queryFeatures,RandomForest randomForest) throws MLException {
		// Drops the columns recorded at build time, so query rows have the same width and column
		// order as the rows the trees were trained on.
		queryFeatures = new DecisionTreeBuilder().zeroVarianceFeaturesRemover(queryFeatures, randomForest.getZeroVarianceFeatureIndices());
		return randomForestQuery(queryFeatures, randomForest.getRandomForest()) ;
	}
	/**
	 * @param queryFeatures
	 * @param randomForestTrees
	 * @return ArrayList of Type Double comprising the predicted target of query
	 * @throws MLException
	 */
	public ArrayList<Double> randomForestQuery(ArrayList<ArrayList<Double>> queryFeatures,List<TreeNode> randomForestTrees) throws MLException{
		ArrayList<ArrayList<Double>> dTreeQueries = new ArrayList<>();
		for(TreeNode eachDTree : randomForestTrees) {
			DecisionTreeBuilder dTreeQuery = new DecisionTreeBuilder();
			// Every tree is queried with ORDINAL, whatever target type was given at build time.
			dTreeQueries.add(dTreeQuery.query(eachDTree,DecisionTreeBuilder.TargetType.ORDINAL,queryFeatures));
		}
		ArrayList<Double> randomForestQuery = new ArrayList<>();
		// dTreeQueries holds one prediction list per tree, and this loop reads it column by
		// column, gathering each query row's prediction from every tree. It takes the row count
		// from the first tree, so it needs at least one tree, which keepBuiltTrees ensures for
		// forests built here.
		for(int eachDTreeQuery = 0;eachDTreeQuery < dTreeQueries.get(0).size(); eachDTreeQuery++) {
			ArrayList<Double> sampleQuery = new ArrayList<>();
			for(int eachSampleDTreeQuery = 0; eachSampleDTreeQuery<dTreeQueries.size(); eachSampleDTreeQuery++) {
				sampleQuery.add(dTreeQueries.get(eachSampleDTreeQuery).get(eachDTreeQuery));
			}
			randomForestQuery.add(mostCommonValueFinder(sampleQuery));
		}
		return randomForestQuery;
	}
	/**
	 * @param eachSamplePrediction  ArrayList of Type Double comprise the predictedclasses of all the trees for each query point
	 * @return element of Type Double comprising the Mode of all elements in the arguement list
	 */
	private Double mostCommonValueFinder(ArrayList<Double> eachSamplePrediction) {
		// The most frequent prediction; on ties the one seen first
		return DecisionTreeBuilder.most_common_leaf_finder(eachSamplePrediction, eachSamplePrediction.size());
	}
}
