package com.valdador.pwfl.search.dynamic;

/**
 * The kinds of dynamic (generated) search views of a process type, with the state their hits must be in.
 */
public enum ProcessSearchViewType {

	ALL_PROCESSES("All processes", false, null),
	RUNNING_PROCESSES("Running processes", false, "open.running"),
	FINISHED_PROCESSES("Completed processes", false, "closed.completed"),
	OPEN_ACTIVITIES("Open tasks", true, "open.running");

	private final String label;
	private final boolean activitySearch;
	private final String state;

	ProcessSearchViewType(String label, boolean activitySearch, String state) {
		this.label = label;
		this.activitySearch = activitySearch;
		this.state = state;
	}

	/** The English name, shown when the message bundle has no "ProcessSearchViewType.<name>" text. */
	public String getLabel() {
		return label;
	}

	public boolean isActivitySearch() {
		return activitySearch;
	}

	/** The process (or, for activities, activity) state of the hits; null for any. */
	public String getState() {
		return state;
	}
}
