package com.valdador.pwfl.workflow.activity.sequential.cache;

/** Where a cached sequence of activities comes from: the results of a view or the user's task lists. */
public enum SequentialCacheSourceType {
	VIEW,
	USER_ACTIVITIES
}
