package com.valdador.pwfl.web.dto.activity;

import lombok.Data;
import lombok.NoArgsConstructor;

/** How the activity came to the user: from whom (login and name) and by which kind of transfer. */
@Data
@NoArgsConstructor
public class DelegatedActivityDto implements Comparable<DelegatedActivityDto> {

	private Long id;
	private String activityId;
	private String userId;
	private String userRealName;
	private String delegatedUser;
	private String transferType;

	/** In the order the transfers happened. */
	@Override
	public int compareTo(DelegatedActivityDto other) {
		if (id == null || other.id == null) {
			return id == null ? (other.id == null ? 0 : -1) : 1;
		}
		return id.compareTo(other.id);
	}
}
