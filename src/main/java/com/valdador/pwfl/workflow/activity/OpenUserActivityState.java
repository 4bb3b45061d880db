package com.valdador.pwfl.workflow.activity;

/** The lists of a user's open activities, by their path (and parameter value). */
public enum OpenUserActivityState {
	OPEN("open"),
	NEW("new"),
	RUNNING("running"),
	/** Suspended activities, waiting to be resumed. */
	WAITING_TO_START("waitingToStart"),
	IN_SUBSTITUTION("inSubstitution"),
	EXCEEDED_DEADLINE("exceededDeadline");

	private final String path;

	OpenUserActivityState(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getValue() {
		return path;
	}
}
