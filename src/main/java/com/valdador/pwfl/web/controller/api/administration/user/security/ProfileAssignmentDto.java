package com.valdador.pwfl.web.controller.api.administration.user.security;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The password policy profile assigned to a group, or globally when no group is given. A default profile is named
 * by its key, a profile made by users by its id; notAssigned tells that there is none.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProfileAssignmentDto {

	private Long id;
	private Long groupId;
	private String groupName;
	private Long profileId;
	private String profileKey;
	private String profileName;
	@Builder.Default
	private Boolean defaultProfile = false;
	@Builder.Default
	private Boolean notAssigned = false;
}
