package com.valdador.pwfl.workflow.form.action;

/** Where a task form is shown: the task page, the mobile task page or the history (read only). */
public enum ActionUIFragment {
	FORM,
	FORM_MOBILE,
	HISTORY
}
