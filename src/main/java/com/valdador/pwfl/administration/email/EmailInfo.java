package com.valdador.pwfl.administration.email;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Where a message comes from, for the log of sent messages.
 */
@Getter
@Builder
@ToString
public class EmailInfo {

	private final String source;
	private final String processId;
	private final String activityId;
}
