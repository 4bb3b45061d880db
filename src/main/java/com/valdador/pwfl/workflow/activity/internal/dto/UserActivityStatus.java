package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

/** The state of an activity of a task list: an engine state, or the outcome of the user's acceptance. */
public enum UserActivityStatus {
	OPEN_NOT_STARTED,
	OPEN_RUNNING,
	OPEN_SUSPENDED,
	CLOSED,
	PROCESSING,
	SUCCESSFUL,
	FAILED;

	public static UserActivityStatus of(ActivityState state) {
		if (state == null) {
			return CLOSED;
		}
		switch (state) {
			case NOT_STARTED:
				return OPEN_NOT_STARTED;
			case RUNNING:
				return OPEN_RUNNING;
			case SUSPENDED:
				return OPEN_SUSPENDED;
			default:
				return CLOSED;
		}
	}

	public static UserActivityStatus of(ActivityStatusType type) {
		return type == null ? CLOSED : valueOf(type.name());
	}
}
