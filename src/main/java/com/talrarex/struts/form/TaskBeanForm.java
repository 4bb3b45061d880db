/*
 * Holds task and process criteria together with the column switches; the criteria start as empty
 * strings while the flags and show_ switches stay null until posted.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the task search (with optional process criteria) and which columns are shown ("on"); kept in the session between pages.
 */
@Getter
@Setter
public class TaskBeanForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Criteria default to "", so an unset criterion reads as an empty string rather than null;
	 * taskDadline keeps its spelling as the property name.
	 */
	private String taskName = "";
	private String taskStatus = "";
	private String taskUser = "";
	private String taskStart = "";
	private String taskFinish = "";
	private String taskStart2 = "";
	private String taskFinish2 = "";
	private String taskDadline = "";
	/**
	 * These process criteria repeat those of ProcSearchBeanForm, with the same "" defaults.
	 */
	private String procType = "";
	private String procName = "";
	private String procDescr = "";
	private String procInitiator = "";
	private String procStatus = "";
	private String procStart = "";
	private String procFinish = "";
	private String procStart2 = "";
	private String procFinish2 = "";
	/**
	 * Unlike the criteria, these flags have no default and read null when not posted.
	 */
	private String useProcessValues;
	private String useTaskValues;
	private String onlyActiveTask;
	private String onlyLoggedUserTask;
	/**
	 * One switch per result column, with the task columns added to the process ones.
	 */
	private String show_procType;
	private String show_procName;
	private String show_procDescr;
	private String show_procInitiator;
	private String show_procStatus;
	private String show_realizationPercent;
	private String show_procStart;
	private String show_procFinish;
	private String show_taskName;
	private String show_taskUser;
	private String show_taskStatus;
	private String show_taskStart;
	private String show_taskFinish;
	private String show_taskDeadline;
	private String show_taskDeadlineName;
}
