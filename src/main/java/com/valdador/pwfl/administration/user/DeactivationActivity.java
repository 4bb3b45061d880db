package com.valdador.pwfl.administration.user;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity of a deactivation: who takes over the deactivated user's part in it (users and/or groups).
 * assigned tells whether the user holds open tasks of this activity now.
 */
public class DeactivationActivity {

	private final String name;
	private final String activityDefId;
	private final boolean assigned;
	private List<User> users = new ArrayList<>();
	private List<UserGroup> groups = new ArrayList<>();

	public DeactivationActivity(String name, String activityDefId, boolean assigned) {
		this.name = name;
		this.activityDefId = activityDefId;
		this.assigned = assigned;
	}

	// The activity of the list with the same definition id, or null
	public static DeactivationActivity find(DeactivationActivity activity, List<DeactivationActivity> activities) {
		if (activities == null) {
			return null;
		}
		return activities.stream().filter(a -> a.getActivityDefId().equals(activity.getActivityDefId())).findFirst().orElse(null);
	}

	public String getName() {
		return name;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public boolean isAssigned() {
		return assigned;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public void addUser(User user) {
		users.add(user);
	}

	public List<UserGroup> getGroups() {
		return groups;
	}

	public void addGroup(UserGroup group) {
		groups.add(group);
	}
}
