package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A task assignment row of a task list: the activity and the process it belongs to.
 */
@Getter
@AllArgsConstructor
public class StrutsWfAssignment {

	private String activityKey;
	private String processKey;
}
