package com.valdador.pwfl.workflow.activity;

/** The lists of activities a user accepted, by their path. */
public enum FinishedUserActivityState {
	FINISHED("finished"),
	FAILED("failed"),
	SUCCESSFUL("successful"),
	PROCESSING("processing");

	private final String path;

	FinishedUserActivityState(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
