/*
 * Key for the task-list sequence of a session; it carries only the session id, so a session has
 * exactly one such key.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/** The sequence of the user's task list shown last in a session. */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SequentialCacheKeyUserActivities extends SequentialCacheKeyId {

	public SequentialCacheKeyUserActivities(String sessionId) {
		super(sessionId);
	}

	@Override
	public SequentialCacheSourceType getSourceType() {
		// Tells the cache that the sequence comes from the user's task lists.
		return SequentialCacheSourceType.USER_ACTIVITIES;
	}
}
