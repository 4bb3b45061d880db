/*
 * Key for the sequence built from one view's results in a session; equality covers both the
 * session id and the view id, so each view of a session is cached under its own key.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.view;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** The sequence of the results of one view in a session. */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SequentialCacheKeyViewId extends SequentialCacheKeyId {

	private final Long viewId;

	public SequentialCacheKeyViewId(String sessionId, Long viewId) {
		super(sessionId);
		this.viewId = viewId;
	}

	@Override
	public SequentialCacheSourceType getSourceType() {
		return SequentialCacheSourceType.VIEW;
	}
}
