/*
 * List of ElementInfo whose newInstance factory supplies a fresh, empty ElementInfo for each
 * Element item.
 */
package com.example.classes;

import com.example.entitybase.DataList;

// 元素信息列表：每个 <Element> 解析为一个 ElementInfo
public class ElementInfoList extends DataList<ElementInfo> {

	private static final long serialVersionUID = 346L;

	@Override
	public ElementInfo newInstance() {
		return new ElementInfo();
	}
}
