/*
 * Plain holder for one witness-sampling record: id, name, sampler, sampling date, witness, witness
 * date, work item, state and number, all kept as text. Every field starts as the empty string, so
 * a getter returns "" rather than null until its setter runs. Setters store whatever they are
 * given, null included, with no checks or trimming.
 */
package com.example.classes;

public class Sample {
	private String _sampleId= "";
	private String _sampleName= "";
	private String _sampler= "";
	/**
	 * The sampling date is stored as given; no date format is parsed or checked here, and the same
	 * holds for the witness date.
	 */
	private String _time = "";
	private String _witnesser = "";
	private String _witnessTime = "";
	private String _work = "";
	private String _state = "";
	private String _number = "";
	/**
	 * 序列id号
	 */
	public String getSampleId() {
		return _sampleId;
	}
	/**
	 * 序列id号
	 */
	public void setSampleId(String SampleId) {
		this._sampleId = SampleId;
	}
	/**
	 * 序列名称
	 */
	public String getSampleName() {
		return _sampleName;
	}
	/**
	 * 序列名称
	 */
	public void setSampleName(String SampleName) {
		this._sampleName = SampleName;
	}
	/**
	 * 见证取样人员
	 */
	public String getSampler() {
		return _sampler;
	}
	/**
	 * 见证取样人员
	 */
	public void setSampler(String Sampler) {
		this._sampler = Sampler;
	}
	/**
	 * 分项工程
	 */
	public String getWork() {
		return _work;
	}
	/**
	 * 分项工程
	 */
	public void setWork(String Work) {
		this._work = Work;
	}
	/**
	 * 见证取样日期
	 */
	public String getTime() {
		return _time;
	}
	/**
	 * 见证取样日期
	 */
	public void setTime(String Time) {
		this._time = Time;
	}
	/**
	 * 状态
	 */
	public String getState() {
		return _state;
	}
	/**
	 * 状态
	 */
	public void setState(String State) {
		this._state = State;
	}
	/**
	 * 见证人
	 */
	public String getWitnesser() {
		return _witnesser;
	}
	/**
	 * 见证人
	 */
	public void setWitnesser(String Witnesser) {
		this._witnesser = Witnesser;
	}
	/**
	 * 见证日期
	 */
	public String getWitnessTime() {
		return _witnessTime;
	}
	/**
	 * 见证日期
	 */
	public void setWitnessTime(String WitnessTime) {
		this._witnessTime = WitnessTime;
	}
	
	/**
	 * 编号
	 */
	public String getNumber(){
		return _number;
	}
	/**
	 * 编号
	 */
	public void setNumber(String value){
		_number=value;
	}
}
