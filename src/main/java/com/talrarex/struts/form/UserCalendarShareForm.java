package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The user or group (isGroup "TRUE"/"FALSE") to share a calendar, view or report with.
 */
@Getter
@Setter
public class UserCalendarShareForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String isGroup;
}
