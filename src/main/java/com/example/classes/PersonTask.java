/*
 * Decodes one person's on-site detection task from a PersonTask element, filling nine strings and
 * two counters from its children. Every field except the picture count is filled only by
 * XMLDecodeProperty. The picture count has no XML tag and is the only field with a setter.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 人员的现场检测任务
 */
public class PersonTask extends DataPacket implements Serializable {

	private static final long serialVersionUID = -3518036715274906532L;

	/**
	 * String fields default to empty, so a missing child leaves "" rather than null.
	 */
	private String _Guid = "";
	private String _PersonGuid = "";
	private String _ProjectName = "";
	private String _ProjectAddress = "";
	private String _ReportUnitName = "";
	private String _ProjectLinkMan = "";
	private String _ProjectLinkMobile = "";
	private String _DetectCategory = "";
	private String _DetectPosition = "";
	/**
	 * Counters default to 0 when their child element is missing.
	 */
	private int _StepId;
	/**
	 * Never read from XML; it stays 0 until setPictureCount is called.
	 */
	private int _PictureCount;
	/**
	 * Filled from the PhotoCount child; this is a separate value from the picture count.
	 */
	private int _PhotoCount;

	/**
	 * 检测任务guid
	 */
	public String getGuid() {
		return _Guid;
	}

	/**
	 * 人员任务guid，本机照片的所有者
	 */
	public String getPersonGuid() {
		return _PersonGuid;
	}

	/**
	 * 工程名称
	 */
	public String getProjectName() {
		return _ProjectName;
	}

	/**
	 * 工程地址
	 */
	public String getProjectAddress() {
		return _ProjectAddress;
	}

	/**
	 * 报告单位
	 */
	public String getReportUnitName() {
		return _ReportUnitName;
	}

	/**
	 * 工程联系人
	 */
	public String getProjectLinkMan() {
		return _ProjectLinkMan;
	}

	/**
	 * 联系电话
	 */
	public String getProjectLinkMobile() {
		return _ProjectLinkMobile;
	}

	/**
	 * 检测类别
	 */
	public String getDetectCategory() {
		return _DetectCategory;
	}

	/**
	 * 检测部位
	 */
	public String getDetectPosition() {
		return _DetectPosition;
	}

	/**
	 * 任务步骤
	 */
	public int getStepId() {
		return _StepId;
	}

	/**
	 * 本机拍摄的照片数
	 */
	public int getPictureCount() {
		return _PictureCount;
	}

	public void setPictureCount(int value) {
		_PictureCount = value;
	}

	/**
	 * 服务器已收到的照片数
	 */
	public int getPhotoCount() {
		return _PhotoCount;
	}

	@Override
	public String GetRootName() {
		return "PersonTask";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName) throws XmlPullParserException, IOException {
		// Names are matched exactly and are case-sensitive; an unknown child leaves the task
		// unchanged.
		if ("Guid".equals(peekName))
			this._Guid = parser.nextText();
		else if ("PersonGuid".equals(peekName))
			this._PersonGuid = parser.nextText();
		else if ("ProjectName".equals(peekName))
			this._ProjectName = parser.nextText();
		else if ("ProjectAddress".equals(peekName))
			this._ProjectAddress = parser.nextText();
		else if ("ReportUnitName".equals(peekName))
			this._ReportUnitName = parser.nextText();
		else if ("ProjectLinkMan".equals(peekName))
			this._ProjectLinkMan = parser.nextText();
		else if ("ProjectLinkMobile".equals(peekName))
			this._ProjectLinkMobile = parser.nextText();
		else if ("DetectCategory".equals(peekName))
			this._DetectCategory = parser.nextText();
		else if ("DetectPosition".equals(peekName))
			this._DetectPosition = parser.nextText();
		else if ("StepId".equals(peekName))
			this._StepId = Integer.parseInt(parser.nextText());
		else if ("PhotoCount".equals(peekName))
			this._PhotoCount = Integer.parseInt(parser.nextText());
	}
}
