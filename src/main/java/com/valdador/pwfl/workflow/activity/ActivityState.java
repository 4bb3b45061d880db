/*
 * Each constant pairs the engine's numeric object id with its dotted state text. Both getState
 * lookups scan values() in order and return null when nothing matches. isOpen treats any state
 * whose text starts with "open" as open.
 */
package com.valdador.pwfl.workflow.activity;

/**
 * States of an activity, with the ids of the engine's table activitystates.
 */
public enum ActivityState {

	RUNNING(1000001L, "open.running"),
	NOT_STARTED(1000003L, "open.not_running.not_started"),
	SUSPENDED(1000005L, "open.not_running.suspended"),
	COMPLETED(1000007L, "closed.completed"),
	TERMINATED(1000009L, "closed.terminated"),
	ABORTED(1000011L, "closed.aborted");

	private final Long objectId;
	private final String stateText;

	ActivityState(Long objectId, String stateText) {
		this.objectId = objectId;
		this.stateText = stateText;
	}

	public Long getObjectId() {
		return objectId;
	}

	public String getStateText() {
		return stateText;
	}

	/** The state of the text (e.g. "open.running"), or null. */
	public static ActivityState getState(String stateText) {
		for (ActivityState state : values()) {
			// equals is called on the constant's own text, so a null argument simply matches
			// nothing and yields null.
			if (state.stateText.equals(stateText)) {
				return state;
			}
		}
		return null;
	}

	public static ActivityState getState(Long objectId) {
		for (ActivityState state : values()) {
			// Uses Long.equals, so 1000001L matches RUNNING, while a null argument or an Integer
			// of the same value matches nothing.
			if (state.objectId.equals(objectId)) {
				return state;
			}
		}
		return null;
	}

	public static boolean isOpen(ActivityState state) {
		// True for RUNNING, NOT_STARTED and SUSPENDED; false for the three closed states and for
		// null.
		return state != null && state.stateText.startsWith("open");
	}
}
