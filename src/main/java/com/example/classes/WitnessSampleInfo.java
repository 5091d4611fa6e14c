/*
 * Carries one witness sample's code, guid, code type, material category, sample name, project part
 * and witness date as strings. It can be filled from XML under the root element "WitnessSample",
 * where XMLDecodeProperty copies the text of each known element into its field. It can also be
 * passed between Android components as a Parcelable through CREATOR, writeToParcel and the private
 * Parcel constructor, and it implements Serializable with a fixed serialVersionUID.
 */
package com.example.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WitnessSampleInfo extends DataPacket implements Serializable,Parcelable{

	/**
	 * Java serialization compares this value when reading; changing it makes instances serialized
	 * earlier fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -6289222411108922451L;
    // 从Parcel容器中读取传递数据值，封装成Parcelable对象返回逻辑层，
    public static final Creator<WitnessSampleInfo> CREATOR = new Creator<WitnessSampleInfo>() {

        @Override
        public WitnessSampleInfo createFromParcel(Parcel source) {
            return new WitnessSampleInfo(source);
        }

        @Override
        public WitnessSampleInfo[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new WitnessSampleInfo[size];
        }
    };
	
	/**
	 * Fields start as empty strings; XML decoding replaces only those whose elements appear.
	 */
	private String _Code = "";
	private String _Guid = "";
	private String _CodeType = "";
	private String _MatCate = "";
	private String _SampleName = "";
	private String _ProjectPart = "";
	private String _WitnessDate = "";

	public WitnessSampleInfo(){
		
	}
	
	/**
	 * 见证编号
	 */
	public String getCode() {
		return _Code;
	}

	/**
	 * 见证编号
	 */
	public void setCode(String value) {
		_Code = value;
	}

	/**
	 * guid
	 */
	public String getGuid() {
		return _Guid;
	}

	/**
	 * guid
	 */
	public void setGuid(String value) {
		_Guid = value;
	}

	/**
	 * 委托编号类型
	 */
	public String getCodeType() {
		return _CodeType;
	}

	/**
	 * 委托编号类型
	 */
	public void setCodeType(String value) {
		_CodeType = value;
	}

	/**
	 * 材料类别
	 */
	public String getMatCate() {
		return _MatCate;
	}

	/**
	 * 材料类别
	 */
	public void setMatCate(String value) {
		_MatCate = value;
	}

	/**
	 * 试样名称
	 */
	public String getSampleName() {
		return _SampleName;
	}

	/**
	 * 试样名称
	 */
	public void setSampleName(String value) {
		_SampleName = value;
	}

	/**
	 * 分项
	 */
	public String getProjectPart() {
		return _ProjectPart;
	}

	/**
	 * 分项
	 */
	public void setProjectPart(String value) {
		_ProjectPart = value;
	}

	/**
	 * 见证日期
	 */
	public String getWitnessDate() {
		return _WitnessDate;
	}

	/**
	 * 见证日期
	 */
	public void setWitnessDate(String value) {
		_WitnessDate = value;
	}

	@Override
	public String GetRootName() {
		return "WitnessSample";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName)throws XmlPullParserException, IOException {
		// Unknown element names are ignored, leaving all fields as they were; each known name
		// consumes the element text through nextText.
		if("Code".equals(peekName))
			this._Code=parser.nextText();
		else if("Guid".equals(peekName))
			this._Guid=parser.nextText();
		else if("CodeType".equals(peekName))
			this._CodeType=parser.nextText();
		else if ("MatCate".equals(peekName))
			this._MatCate=parser.nextText();
		else if ("SampleName".equals(peekName))
			this._SampleName=parser.nextText();
		else if("ProjectPart".equals(peekName))
			this._ProjectPart=parser.nextText();
		else if("WitnessDate".equals(peekName))
			this._WitnessDate=parser.nextText();
	}

	@Override
	public int describeContents() {
		// A value of 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Each field goes through writeString, so a null field is read back as null rather than as
        // an empty string.
        dest.writeString(this._Code);
        dest.writeString(this._Guid);
        dest.writeString(this._CodeType);
        dest.writeString(this._MatCate);
        dest.writeString(this._SampleName);
        dest.writeString(this._ProjectPart);
        dest.writeString(this._WitnessDate);
	}
	
    // 注意创建的顺序，需要按照写入顺序读出，否则数据会读取错误,不能改变顺序
    private WitnessSampleInfo(Parcel source) {
    	this._Code=source.readString();
    	this._Guid=source.readString();
    	this._CodeType=source.readString();
    	this._MatCate=source.readString();
    	this._SampleName=source.readString();
    	this._ProjectPart=source.readString();
    	this._WitnessDate=source.readString();
    }
}
