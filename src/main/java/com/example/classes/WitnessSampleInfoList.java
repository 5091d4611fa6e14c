/*
 * List of witness samples; newInstance supplies an empty WitnessSampleInfo for each item, and
 * findByCode adds a linear lookup by code.
 */
package com.example.classes;

import com.example.entitybase.DataList;

import java.io.Serializable;

/**
 * 待见证送样列表，每个<WitnessSample>节点解析为一个WitnessSampleInfo
 */
public class WitnessSampleInfoList extends DataList<WitnessSampleInfo> implements Serializable {

	private static final long serialVersionUID = 4460153928801714311L;

	@Override
	public WitnessSampleInfo newInstance() {
		return new WitnessSampleInfo();
	}

	/**
	 * 按见证编号查找样品，扫描到的编号不在列表中时返回null
	 */
	public WitnessSampleInfo findByCode(String code) {
		for (WitnessSampleInfo info : Datas) {
			// Scans in list order, so the first item wins when codes repeat; a null argument
			// matches nothing and returns null.
			if (info.getCode().equals(code))
				return info;
		}
		return null;
	}
}
