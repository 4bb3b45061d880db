package com.valdador.pwfl.workflow.activity.sequential.cache;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Identifies one cached sequence of a session; each source type has its own kind of key.
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class SequentialCacheKeyId {

	private final String sessionId;

	protected SequentialCacheKeyId(String sessionId) {
		this.sessionId = sessionId;
	}

	public abstract SequentialCacheSourceType getSourceType();
}
