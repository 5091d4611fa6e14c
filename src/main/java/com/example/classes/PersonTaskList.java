/*
 * List of PersonTask items, with newInstance supplying an empty task for each one; besides the
 * items, it picks up an error text from a Msg child.
 */
package com.example.classes;

import com.example.entitybase.DataList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 现场检测任务列表，服务器出错时返回<Error_Result><Msg>…</Msg></Error_Result>
 */
public class PersonTaskList extends DataList<PersonTask> {

	private static final long serialVersionUID = 2094772533981216335L;

	/**
	 * Stays null unless a Msg child is decoded, so null means the reply carried no error text.
	 */
	private String Msg;

	/**
	 * 错误信息，无错误时为null
	 */
	public String getMsg() {
		return Msg;
	}

	@Override
	public PersonTask newInstance() {
		return new PersonTask();
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName) throws XmlPullParserException, IOException {
		if ("Msg".equals(peekName))
			this.Msg = parser.nextText();
	}
}
