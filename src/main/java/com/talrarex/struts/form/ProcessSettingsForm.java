package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The display settings of a process definition or of one of its tasks, as stored texts ("true"/"false").
 */
@Getter
@Setter
public class ProcessSettingsForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String acceptTaskWithPassword;
	private String showDescriptionPanel;
	private String showDocumentsPanel;
	private String showHistoryPanel;
	private String showInfoPanel;
	private String showMapPanel;
	private String notifs;
	private String futureTasks;
	private String icon;
	private String iconColor;
	private String processAbbreviation;
	private Boolean manageTaskVisability;
	private boolean allowMobile;
}
