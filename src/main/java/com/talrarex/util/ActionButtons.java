package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An extra button of an activity form: its label, the action name that accepting the activity with it passes
 * on, and the form it is meant for (blank or ALL for every form, GROUPFORM for the accepting of many tasks).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActionButtons {

	private String buttonName;
	private String actionName;
	private String destination;
	private String processDefId;
}
