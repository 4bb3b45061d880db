/*
 * Lists the engine's process states with their object ids and dotted state texts. Both lookups
 * scan the constants in order and return null when nothing matches.
 */
package com.valdador.pwfl.workflow.process;

/**
 * States of a process, with the ids of the engine's table processstates.
 */
public enum ProcessState {

	RUNNING(1000000L, "open.running"),
	NOT_STARTED(1000002L, "open.not_running.not_started"),
	SUSPENDED(1000004L, "open.not_running.suspended"),
	COMPLETED(1000006L, "closed.completed"),
	TERMINATED(1000008L, "closed.terminated"),
	ABORTED(1000010L, "closed.aborted");

	private final Long objectId;
	private final String stateText;

	ProcessState(Long objectId, String stateText) {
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
	public static ProcessState getState(String stateText) {
		for (ProcessState state : values()) {
			// equals is called on the constant's text, so a null argument matches nothing and the
			// method returns null.
			if (state.stateText.equals(stateText)) {
				return state;
			}
		}
		return null;
	}

	public static ProcessState getState(Long objectId) {
		for (ProcessState state : values()) {
			// A null objectId likewise matches no constant and gives null.
			if (state.objectId.equals(objectId)) {
				return state;
			}
		}
		return null;
	}

	public static boolean isOpen(ProcessState state) {
		// True for RUNNING, NOT_STARTED and SUSPENDED, whose texts begin with "open"; a null state
		// counts as not open.
		return state != null && state.stateText.startsWith("open");
	}
}
