package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the system rights tree: the module (e.g. "System.Archive"), its level in the tree ("level1".."level3"),
 * the sub-module and element the detail rights are shown for, the name shown (with its tree prefix), the rights
 * text and a description.
 */
@Getter
@Setter
public class MainRightsTable {

	private String m_sModuleName;
	private String m_sLevel;
	private String m_sSubModuleName;
	private String m_sModuleViewName;
	private String m_sElementId;
	private String m_sRights;
	private String m_sDescription;

	public MainRightsTable(String moduleName, String level, String subModuleName, String moduleViewName,
			String elementId, String rights, String description) {
		m_sModuleName = moduleName;
		m_sLevel = level;
		m_sSubModuleName = subModuleName;
		m_sModuleViewName = moduleViewName;
		m_sElementId = elementId;
		m_sRights = rights;
		m_sDescription = description;
	}
}
