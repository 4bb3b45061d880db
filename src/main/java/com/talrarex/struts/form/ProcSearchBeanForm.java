package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the process search and which columns are shown ("on"); kept in the session between pages.
 */
@Getter
@Setter
public class ProcSearchBeanForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String procType = "";
	private String procName = "";
	private String procDescr = "";
	private String procInitiator = "";
	private String procStatus = "";
	private String procStart = "";
	private String procFinish = "";
	private String procStart2 = "";
	private String procFinish2 = "";
	private String show_procType;
	private String show_procName;
	private String show_procDescr;
	private String show_procInitiator;
	private String show_procStatus;
	private String show_realizationPercent;
	private String show_procStart;
	private String show_procFinish;
}
