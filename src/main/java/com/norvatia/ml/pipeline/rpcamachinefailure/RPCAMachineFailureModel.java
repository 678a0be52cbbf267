/*
 * Holds a list of numeric rows and an array of BasicStatistics, each filled through fluent methods
 * that return this so calls can be chained. The add methods create their storage when it is still
 * null, while the replace methods need storage to exist already and throw an MLException with
 * BAD_REQUEST otherwise.
 */
package com.norvatia.ml.pipeline.rpcamachinefailure;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;

public class RPCAMachineFailureModel {
	
	/**
	 * Stays null until setRpcaData or the first addRPCAData call.
	 */
	private ArrayList<List<Double>> rpcaData = null;
	private BasicStatistics[] mfModels = null;
	
	public RPCAMachineFailureModel() {}
	
	public RPCAMachineFailureModel(ArrayList<List<Double>> rpcaAnomalies,BasicStatistics[] mfModels) {
		this.setMfModels(mfModels);
		this.setRpcaData(rpcaAnomalies);
	}

	public ArrayList<List<Double>> getRpcaData() {
		return rpcaData;
	}

	public RPCAMachineFailureModel setRpcaData(ArrayList<List<Double>> rpcaAnomalies) {
		this.rpcaData = rpcaAnomalies;
		return this;
	}

	public BasicStatistics[] getMfModels() {
		return mfModels;
	}

	public RPCAMachineFailureModel setMfModels(BasicStatistics[] mfModels) {
		this.mfModels = mfModels;
		return this;
	}

	/**
	 * A null list makes add throw NullPointerException, which is caught to create the list and
	 * store the row.
	 */
	public RPCAMachineFailureModel addRPCAData(List<Double> rpcaAnomalies) {
		try {
			this.rpcaData.add(rpcaAnomalies);
		} catch (NullPointerException npe) {
			this.rpcaData = new ArrayList<List<Double>>();
			this.rpcaData.add(rpcaAnomalies);
		}
		return this;
	}
	
	
	/**
	 * Copies into an array one longer on each call, so a two-element array becomes three with
	 * mfModel at index 2; a null array becomes a one-element array.
	 */
	public RPCAMachineFailureModel addMFModel(BasicStatistics mfModel) {
		BasicStatistics[] mf = this.getMfModels();
		BasicStatistics[] newMF = null;
		if(mf != null) {
			newMF = new BasicStatistics[mf.length + 1];
			int cnt = 0;
			for(BasicStatistics model : mf) {
				newMF[cnt] = model;
				cnt++;
			}
			newMF[cnt] = mfModel;
		}
		else {
			newMF = new BasicStatistics[] {mfModel};
		}
		this.setMfModels(newMF);
		return this;
	}
	
	/**
	 * Writes into the existing array in place; an index outside its length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public RPCAMachineFailureModel replaceMFModel(int index, BasicStatistics mfModel) throws MLException {
		BasicStatistics[] mfModels = this.getMfModels();
		if(mfModels != null) {
			mfModels[index] = mfModel;
			setMfModels(mfModels);
		}
		else {
			throw new MLException(StatusCode.BAD_REQUEST, "No Model found !", null);
		}
		return this;
	}
	
	/**
	 * List.set only overwrites an existing position, so the index must be below the list's size.
	 */
	public RPCAMachineFailureModel replaceRPCAData(int index, List<Double> anomalies) throws MLException {
		ArrayList<List<Double>> rpcaModels = this.getRpcaData();
		if(rpcaModels != null) {
			rpcaModels.set(index, anomalies);
			setRpcaData(rpcaModels);
		} else {
			throw new MLException(StatusCode.BAD_REQUEST, "No Model found !", null);
		}
		return this;
	}

}
