/*
 * Holds one sample's full data returned for a supervision code: a ProjectSample and its list of
 * elements, each decoded from its own child of the CollectionSample root.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// 按监管码取得的样品全部信息：
// <CollectionSample><ProjectSample>…</ProjectSample><Elements><Element>…</Element>…</Elements></CollectionSample>
public class CollectionSample extends DataPacket implements Serializable {

	private static final long serialVersionUID = -6289222411108922453L;
	/**
	 * Both parts are created up front and never reassigned, so the getters never return null, even
	 * when the reply lacks that child.
	 */
	private ProjectSample projectSample = new ProjectSample();
	private ElementInfoList elementList = new ElementInfoList();

	/**
	 * 样品（监管码、材料类别）
	 */
	public ProjectSample getProjectSample() {
		return projectSample;
	}

	/**
	 * 样品各项“标题：值”
	 */
	public ElementInfoList getElementList() {
		return elementList;
	}

	@Override
	public String GetRootName() {
		return "CollectionSample";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName) throws XmlPullParserException, IOException {
		// Passes the parser to the child object so that it decodes the whole subtree itself; this
		// method ignores any other child name.
		if ("ProjectSample".equals(peekName))
			projectSample.XMLDecode(parser, peekName);
		else if ("Elements".equals(peekName))
			elementList.XMLDecode(parser, peekName);
	}
}
