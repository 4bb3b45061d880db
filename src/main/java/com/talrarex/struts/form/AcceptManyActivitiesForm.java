package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The "processId:activityId" pairs of the tasks ticked on a list and the name of the accept button pressed.
 */
@Getter
@Setter
public class AcceptManyActivitiesForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String[] processActivityIds;
	private String acceptButtonActionName;
}
