package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The criteria and shown columns of a process or task search by variables, kept in the session so that paging,
 * sorting and filtering repeat the same search. The constructor takes the fields in the order below.
 */
@Getter
@AllArgsConstructor
public class SearchTaskProcessesBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private VariableListForm[] variableListForm;
	private String sDateStart;
	private String sDateFinish;
	private String sDateStart2;
	private String sDateFinish2;
	private String sProcName;
	private String sProcStatus;
	private String sProcDescr;
	private String sProcInitiator;
	private String useProcessValues;
	private String taskName;
	private String taskStatus;
	private String taskUser;
	private String taskStart;
	private String taskFinish;
	private String taskStart2;
	private String taskFinish2;
	private String taskDadline;
	private String useTaskValues;
	private String sOnlyActiveTask;
	private String sOnlyLoggedUserTask;
	private String taskDeadlineName;
	private String show_procDescr;
	private String show_procFinish;
	private String show_procInitiator;
	private String show_procName;
	private String show_procStart;
	private String show_procStatus;
	private String show_procType;
	private String show_realizationPercent;
	private String show_taskDeadline;
	private String show_taskFinish;
	private String show_taskName;
	private String show_taskStart;
	private String show_taskStatus;
	private String show_taskUser;
	private String show_taskDeadlineName;
}
