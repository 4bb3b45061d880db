package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The calendar owner and the task kinds ("on" when ticked) the calendar shows.
 */
@Getter
@Setter
public class CalendarForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String openTask;
	private String closeTask;
	private String deadline;
	private String futureTask;
}
