/*
 * Decodes one project or section from a Project element, filling its id, name, parent id, role
 * list and two counts from child tags. Strings start empty and counts start at 0, so missing
 * children keep those defaults.
 */
package com.example.classes;

import com.example.entitybase.DataPacket;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 工程（或其标段）：名称、Id、上级工程 Id（空为工程分组）、当前用户的角色（"|"分隔）、未见证样品数和子工程数。
 */
public class ProjectInfo extends DataPacket {
	private String _id = "";
	private String _projectName = "";
	/**
	 * Empty by default, so a Project without a ParentId child reads as a group, the same as one
	 * whose ParentId text is empty.
	 */
	private String _parentId = "";
	/**
	 * All roles are kept as one string; for example, the text A|B holds two roles.
	 */
	private String _roles = "";
	private int _unWitnessedSamplsCount = 0;
	private int _childProjectCount = 0;

	public String getId() {
		return _id;
	}

	public String getProjectName() {
		return _projectName;
	}

	/**
	 * 上级工程Id，工程分组为空
	 */
	public String getParentId() {
		return _parentId;
	}

	public String getRoles() {
		return _roles;
	}

	public int getUnWitnessedSamplsCount() {
		return _unWitnessedSamplsCount;
	}

	public int getChildProjectCount() {
		return _childProjectCount;
	}

	@Override
	public String GetRootName() {
		return "Project";
	}

	@Override
	public void XMLDecodeProperty(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		if ("Id".equals(name))
			_id = parser.nextText();
		else if ("ProjectName".equals(name))
			_projectName = parser.nextText();
		else if ("ParentId".equals(name))
			_parentId = parser.nextText();
		else if ("Roles".equals(name))
			_roles = parser.nextText();
		else if ("UnWitnessedSamplsCount".equals(name))
			_unWitnessedSamplsCount = Integer.parseInt(parser.nextText());
		else if ("ChildProjectCount".equals(name))
			_childProjectCount = Integer.parseInt(parser.nextText());
	}
}
