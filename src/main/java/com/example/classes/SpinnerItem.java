/*
 * Immutable spinner option holding a guid, the text of its cascade parent and a display value.
 */
package com.example.classes;

/**
 * 下拉框的一项：选项 Guid、级联父项文本和显示值。ArrayAdapter 显示 toString()，即显示值。
 */
public class SpinnerItem {
	private String guid;
	private String foreignKey;
	private String value;

	/**
	 * Values are stored as given; a null value makes toString return null.
	 */
	public SpinnerItem(String guid, String foreignKey, String value) {
		this.guid = guid;
		this.foreignKey = foreignKey;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
