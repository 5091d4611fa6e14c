/*
 * Decodes a detection device, returned by the server after its number is scanned, from a Device
 * element whose Guid, PropertyRecord and DeviceType children fill three string fields.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 检测设备（扫描设备编号后由服务器返回）
 */
public class Device extends DataPacket implements Serializable {

	private static final long serialVersionUID = 4113460520841287311L;
	/**
	 * Fields start empty, so a getter returns an empty string, not null, when its child element is
	 * absent.
	 */
	private String Guid = "";		//设备guid
	private String PropertyRecord = "";	//产权备案号
	private String DeviceType = "";	//设备类型

	/**
	 * 设备guid
	 */
	public String getGuid() {
		return Guid;
	}

	/**
	 * 产权备案号
	 */
	public String getPropertyRecord() {
		return PropertyRecord;
	}

	/**
	 * 设备类型
	 */
	public String getDeviceType() {
		return DeviceType;
	}

	@Override
	public String GetRootName() {
		return "Device";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName) throws XmlPullParserException, IOException {
		// Each known child is read with nextText. Names are matched exactly and are
		// case-sensitive, and an unknown name leaves every field unchanged.
		if ("Guid".equals(peekName))
			this.Guid = parser.nextText();
		else if ("PropertyRecord".equals(peekName))
			this.PropertyRecord = parser.nextText();
		else if ("DeviceType".equals(peekName))
			this.DeviceType = parser.nextText();
	}
}
