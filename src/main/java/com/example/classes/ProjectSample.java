package com.example.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.example.entitybase.DataPacket;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 扫码收样的样品：监管码和材料类别（WitnessSampleInfo 的子集），由服务器按监管码返回。
 */
public class ProjectSample extends DataPacket implements Serializable, Parcelable {

	private static final long serialVersionUID = -6289222411108922452L;
	public static final Creator<ProjectSample> CREATOR = new Creator<ProjectSample>() {

		@Override
		public ProjectSample createFromParcel(Parcel source) {
			return new ProjectSample(source);
		}

		@Override
		public ProjectSample[] newArray(int size) {
			return new ProjectSample[size];
		}
	};

	private String _Code = "";
	private String _MatCate = "";

	public ProjectSample() {

	}

	/**
	 * 监管码
	 */
	public String getCode() {
		return _Code;
	}

	/**
	 * 材料类别
	 */
	public String getMatCate() {
		return _MatCate;
	}

	@Override
	public String GetRootName() {
		return "ProjectSample";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String peekName) throws XmlPullParserException, IOException {
		if ("Code".equals(peekName))
			this._Code = parser.nextText();
		else if ("MatCate".equals(peekName))
			this._MatCate = parser.nextText();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 读出顺序必须与写入顺序一致
		dest.writeString(this._Code);
		dest.writeString(this._MatCate);
	}

	private ProjectSample(Parcel source) {
		this._Code = source.readString();
		this._MatCate = source.readString();
	}
}
