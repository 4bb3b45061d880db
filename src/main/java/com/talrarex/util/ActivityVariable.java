package com.talrarex.util;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.VariableListForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A process variable (or, with isActivity, an activity) of a process definition as the lists and forms show it;
 * also a document row of a process. The m_ fields are read and written directly by their callers.
 */
@Getter
@Setter
public class ActivityVariable {

	public String m_sVariableName;
	public String m_sVariableViewName;
	public String m_sVariableValue;
	public String m_sVariableType;
	public String m_sSubType;
	public String[] m_sValueList;
	public String[] m_sKeyList;
	public boolean m_bIsList;
	public String m_sVariableSearchMode;
	public String m_sRequire;
	public String m_sRegExpression;
	public String m_sDescription;
	public String m_sSize;
	public String m_sOwner;
	public String m_sDate;
	public Integer iID;

	private boolean activity;
	private String procDefId;
	private String sProcessId;
	private String sActivityId;
	private String sDescription;
	private String sPerformer;
	private VariableListForm variableListForm;
	private ExtendedDocumentData extendedDocumentData;
	private transient I18Nxpdl xpdl;

	public ActivityVariable() {
	}

	public ActivityVariable(String name, String viewName, String value) {
		this.m_sVariableName = name;
		this.m_sVariableViewName = viewName;
		this.m_sVariableValue = value;
	}

	/** An activity of a process definition: its id, name and a value. */
	public ActivityVariable(String id, String name, String value, boolean activity) {
		this(id, name, value);
		this.activity = activity;
	}

	/** The shown name, translated by the XPDL texts when a translator was set. */
	public String getM_sVariableViewName() {
		if (xpdl == null || m_sVariableName == null || procDefId == null) {
			return m_sVariableViewName;
		}
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
		if (packageId == null) {
			return m_sVariableViewName;
		}
		XpdlKey key = XpdlKey.forPackage(packageId).forProcess(procDefId);
		key = activity ? key.forActivity(m_sVariableName) : key.forDataField(m_sVariableName);
		return xpdl.getStringWithDefault(key.getKey(), m_sVariableViewName);
	}
}
