package com.valdador.pwfl.calendarShare;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A share of the owner's calendar with a user or group (shareResourceId).
 */
@Data
@NoArgsConstructor
public class CalendarShareDto {

	private Long id;
	private String ownerId;
	private String shareResourceId;
	private Boolean isGroup;
}
