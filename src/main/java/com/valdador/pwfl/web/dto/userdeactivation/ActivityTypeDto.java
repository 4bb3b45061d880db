package com.valdador.pwfl.web.dto.userdeactivation;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity in a user-deactivation request: the names of the users, or of the groups when group is set, that take
 * over the deactivated user's part in it.
 */
@Getter
@Setter
public class ActivityTypeDto {

	private String name;
	private String activityDefId;
	private boolean assigned;
	private boolean group;
	private List<String> assignments = new ArrayList<>();
}
