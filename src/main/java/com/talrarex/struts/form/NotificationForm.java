/*
 * Holds a notification's posted fields; strings stay null until set, while the flags have
 * defaults.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * An e-mail notification of a process definition being added or changed.
 */
@Getter
@Setter
public class NotificationForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String id;
	private String name;
	private String subject;
	private String condition;
	private String variable;
	private String value;
	private String path;
	private String activity;
	private String recipientType;
	private String recipient;
	/**
	 * The three flags start as Boolean.FALSE, not null, so a fresh form reads false for any flag
	 * the request does not set.
	 */
	private Boolean recipientPerformer = Boolean.FALSE;
	private Boolean dontSendOnWeekends = Boolean.FALSE;
	private Boolean dontSendOnHolidaysAndDaysOff = Boolean.FALSE;
}
