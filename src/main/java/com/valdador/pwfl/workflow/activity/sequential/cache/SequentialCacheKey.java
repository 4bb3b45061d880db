/*
 * Identifies a cached sequential view by session id and view id; equality and hashing ignore the
 * access time, so keys made at different moments for the same pair match.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(exclude = "lastAccessTime")
public class SequentialCacheKey {

	@NonNull
	@Setter
	private String sessionId;
	@NonNull
	@Setter
	private Long viewId;
	private Date lastAccessTime;

	/**
	 * The time is stamped at creation and has no setter.
	 */
	public static SequentialCacheKey of(String sessionId, Long viewId) {
		return new SequentialCacheKey(sessionId, viewId, new Date());
	}

}
