/*
 * Plain holder for a witness sample's guid, name, project, material type, witness type, work item,
 * version and sample list text, plus a flag recording whether it has been sent. String fields
 * other than the sample data default to null and the int fields to 0. The sample data starts as
 * the empty string and the sent flag as false.
 */
package com.example.classes;

public class WitnessSample {
	private String _guid;
	private String _name;
	private String _projectId;
	private String _materialType;
	private int _witnessType;
	private String _work;
	
	/**
	 * The sample list is kept as one opaque string; no structure is parsed or checked here.
	 */
	private String _sampleData="";
	
	private boolean _isSended=false;
	
	/**
	 * Guid
	 */
	public String getGuid(){
		return _guid;
	}
	
	/**
	 * Guid
	 */
	public void setGuid(String value){
		_guid=value;
	}
	
	/**
	 * 名称
	 */
	public String getName(){
		return _name;
	}
	
	/**
	 * 名称
	 */
	public void setName(String value){
		_name=value;
	}
	
	/**
	 * 项目ID
	 */
	public String getProjectId(){
		return _projectId;
	}
	
	/**
	 * 项目ID
	 */
	public void setProjectId(String value){
		_projectId=value;
	}
	
	/**
	 * 材料类别
	 */
	public String getMaterialType(){
		return _materialType;
	}
	
	/**
	 * 材料类别
	 */
	public void setMaterialType(String value){
		_materialType=value;
	}
	
	/**
	 * 见证类别
	 */
	public int getWitnessType(){
		return _witnessType;
	}
	
	/**
	 * 见证类别
	 */
	public void setWitnessType(int value){
		_witnessType=value;
	}
	
	/**
	 * 分项
	 */
	public String getWork(){
		return _work;
	}
	
	/**
	 * 分项
	 */
	public void setWork(String value){
		_work=value;
	}
	
	/**
	 * 试样列表信息
	 */
	public String getSampleData(){
		return _sampleData;
	}
	
	/**
	 * 试样列表信息
	 */
	public void setSampleData(String value){
		_sampleData=value;
	}
	
	private int _version;
	/**
	 * 版本
	 */
	public int getVersion(){
		return _version;
	}
	
	/**
	 * 版本
	 */
	public void setVersion(int value){
		_version=value;
	}

	public boolean getIsSended(){
		return _isSended;
	}
	
	public void setIsSended(boolean value){
		_isSended=value;
	}
}
