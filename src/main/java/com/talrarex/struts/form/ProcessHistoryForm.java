package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The process whose history is shown and the tasks to show.
 */
@Getter
@Setter
public class ProcessHistoryForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processId;
	private String tasks;
}
