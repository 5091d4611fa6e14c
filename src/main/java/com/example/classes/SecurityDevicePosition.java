/*
 * Holds one inspection position of a device: its guid, name, last photo time and the count of
 * photos the server has received are read from XML by XMLDecodeProperty, while the count of photos
 * taken on this device is not read there and changes only through setPictrueCount.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 设备的检测部位
 */
public class SecurityDevicePosition extends DataPacket implements Serializable {

	private static final long serialVersionUID = -2950148733024586190L;
	private String Guid = "";		//部位guid，也是部位照片的DataGuid
	private String PositionName = "";	//部位名称
	private String PhotoDate = "";	//最后拍照时间
	private int PictrueCount;		//本机已拍照片数
	private int PhotoCount;		//服务器已收到的照片数

	/**
	 * 部位guid
	 */
	public String getGuid() {
		return Guid;
	}

	/**
	 * 部位名称
	 */
	public String getPositionName() {
		return PositionName;
	}

	/**
	 * 最后拍照时间
	 */
	public String getPhotoDate() {
		return PhotoDate;
	}

	/**
	 * 本机已拍照片数
	 */
	public int getPictrueCount() {
		return PictrueCount;
	}

	/**
	 * 本机已拍照片数（本地数据库统计）
	 */
	public void setPictrueCount(int value) {
		PictrueCount = value;
	}

	/**
	 * 已上传照片数
	 */
	public int getPhotoCount() {
		return PhotoCount;
	}

	@Override
	public String GetRootName() {
		return "DevicePosition";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName) throws XmlPullParserException, IOException {
		// Any other tag name is ignored and leaves its field unchanged. PhotoCount goes through
		// Integer.parseInt, so an empty or non-numeric text throws NumberFormatException.
		if ("Guid".equals(peekName))
			this.Guid = parser.nextText();
		else if ("PositionName".equals(peekName))
			this.PositionName = parser.nextText();
		else if ("PhotoDate".equals(peekName))
			this.PhotoDate = parser.nextText();
		else if ("PhotoCount".equals(peekName))
			this.PhotoCount = Integer.parseInt(parser.nextText());
	}
}
