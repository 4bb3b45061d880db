package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The e-mail templates of an activity and whether all participants get them ("true"/"false").
 */
@Getter
@Setter
public class EmailNotificationForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String templatePathCreate;
	private String templatePathClose;
	private String templatePathDeadline;
	private String allParticipantNotificationCreate;
	private String allParticipantNotificationClose;
	private String allParticipantNotificationDeadline;
}
