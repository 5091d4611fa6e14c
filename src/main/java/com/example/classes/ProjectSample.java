/*
 * A sample picked up by scanning a code. It reuses every field of WitnessSampleInfo, changes the
 * XML root name to ProjectSample and adds a Parcelable CREATOR.
 */
package com.example.classes;

import android.os.Parcel;

/**
 * 扫码收样的样品：即见证样品信息（监管码 Code、材料类别 MatCate 等），由服务器按监管码返回。
 */
public class ProjectSample extends WitnessSampleInfo {

	private static final long serialVersionUID = -6289222411108922452L;
	/**
	 * Rebuilds a sample from seven strings read in a fixed order; reordering either side would
	 * silently swap fields such as Code and Guid.
	 */
	public static final Creator<ProjectSample> CREATOR = new Creator<ProjectSample>() {

		@Override
		public ProjectSample createFromParcel(Parcel source) {
			// 读出顺序与 WitnessSampleInfo.writeToParcel 的写入顺序一致
			ProjectSample sample = new ProjectSample();
			sample.setCode(source.readString());
			sample.setGuid(source.readString());
			sample.setCodeType(source.readString());
			sample.setMatCate(source.readString());
			sample.setSampleName(source.readString());
			sample.setProjectPart(source.readString());
			sample.setWitnessDate(source.readString());
			return sample;
		}

		@Override
		public ProjectSample[] newArray(int size) {
			return new ProjectSample[size];
		}
	};

	@Override
	public String GetRootName() {
		return "ProjectSample";
	}
}
