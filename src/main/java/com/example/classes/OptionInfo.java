/*
 * Plain holder for one option of a form element. All five fields are strings that start empty, and
 * ElementGuid links the option to its element.
 */
package com.example.classes;

/**
 * 表单元素的选项（表 OptionInfo）。ForeignKey 为级联父项的文本，"Default" 表示无匹配时的默认选项。
 */
public class OptionInfo {
	private String _guid = "";
	private String _name = "";
	/**
	 * Holds the order as text; readXmlWhenUpdateDB and getData both store it unparsed.
	 */
	private String _oederId = "";
	private String _elementGuid = "";
	private String _foreignKey = "";

	public String getGuid() {
		return _guid;
	}

	public void setGuid(String Guid) {
		this._guid = Guid;
	}

	public String getName() {
		return _name;
	}

	public void setName(String Name) {
		this._name = Name;
	}

	public String getOederId() {
		return _oederId;
	}

	public void setOederId(String OederId) {
		this._oederId = OederId;
	}

	public String getElementGuid() {
		return _elementGuid;
	}

	public void setElementGuid(String ElementGuid) {
		this._elementGuid = ElementGuid;
	}

	public String getForeignKey() {
		return _foreignKey;
	}

	public void setForeignKey(String ForeignKey) {
		this._foreignKey = ForeignKey;
	}
}
