package com.valdador.pwfl.web.controller.api.administration.user.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * The password policy profiles posted for every group and globally, saved together.
 */
@Getter
@Setter
public class PasswordPolicyProfileAssignmentsDto {

	private List<ProfileAssignmentDto> groupsAssignment = new ArrayList<>();
	private ProfileAssignmentDto globalProfile;

	// The audit shows the global profile and each group with its profile; an unassigned one is empty
	public Map<String, Object> getAuditParams() {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("globalProfile", profileName(globalProfile));
		params.put("groupsProfiles", groupsAssignment.stream()
				.map(assignment -> Objects.toString(assignment.getGroupName(), "") + ": " + profileName(assignment))
				.collect(Collectors.joining(", ")));
		return params;
	}

	private static String profileName(ProfileAssignmentDto assignment) {
		if (assignment == null || Boolean.TRUE.equals(assignment.getNotAssigned())) {
			return "";
		}
		return Objects.toString(assignment.getProfileName(), "");
	}
}
