/*
 * Holds a server reply whose root element is "Message", with a result text, an integer error code,
 * a remark and a data string. The stream constructor reads the whole input into a string with
 * ReadString and passes it to Deserialize. XMLDecodeProperty maps each recognised element name
 * onto its field by reading that element's text with nextText.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 返回字符串结果集实体类
 */
public class StringResult extends DataPacket implements Serializable {
	
	private String Result;	//返回结果,类型:String
	private int ErrorCode;	//错误码,类型:int
	private String Remark;	//描述信息,类型:String		
	private String Data;		//返回数据,类型:String

	public static String OK = "OK";

	public StringResult(){
		
	}
	
	/**
	 * XML or I/O errors from reading or parsing propagate to the caller, so no object is returned
	 * when they occur.
	 */
	public StringResult(InputStream inputStream) throws XmlPullParserException, IOException{
		this();
		String xmlString=ReadString(inputStream);
		this.Deserialize(xmlString);
	}
	
	/**
	 * 返回结果
	 */
	public String getResult() {
		return Result;
	}

	/**
	 * 返回结果
	 */
	public void setResult(String value) {
		Result = value;
	}

	/**
	 * 错误码
	 */
	public int getErrorCode() {
		return ErrorCode;
	}

	/**
	 * 错误码
	 */
	public void setErrorCode(int value) {
		ErrorCode = value;
	}

	/**
	 * 备注
	 */
	public String getRemark() {
		return Remark;
	}

	/**
	 * 备注
	 */
	public void setRemark(String value) {
		Remark = value;
	}

	/**
	 * 数据
	 */
	public String getData() {
		return Data;
	}

	/**
	 * 数据
	 */
	public void setData(String value) {
		Data = value;
	}
	
	@Override
	public String GetRootName(){
		return "Message";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser,String peekName) throws XmlPullParserException,IOException {
		// Names other than these four are ignored and leave every field unchanged.
		if ("Result".equals(peekName))
			this.Result = parser.nextText();
		else if ("ErrorCode".equals(peekName)){
			String errorCodeString=parser.nextText();
			// Empty or blank text keeps the previous ErrorCode, 0 by default. "42" becomes 42,
			// while non-numeric text throws NumberFormatException.
			if(errorCodeString!=null && !errorCodeString.trim().isEmpty())
				this.ErrorCode=Integer.parseInt(errorCodeString);
		}
		else if ("Remark".equals(peekName))
			this.Remark = parser.nextText();
		else if ("Data".equals(peekName))
			this.Data = parser.nextText();
	}
}
