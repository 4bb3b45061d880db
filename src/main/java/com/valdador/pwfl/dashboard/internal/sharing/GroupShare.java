/*
 * A share to one user group, kept as share_type GROUP in the shared table; DashboardMapper lists
 * it with the group's object id and name.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("GROUP")
public class GroupShare extends DashboardShare {

	/**
	 * Null in rows of other share types.
	 */
	@ManyToOne
	@JoinColumn(name = "group_id")
	private UserGroup group;

	protected GroupShare() {
	}

	public GroupShare(UserDashboard dashboard, UserGroup group) {
		super(dashboard);
		this.group = group;
	}

	public UserGroup getGroup() {
		return group;
	}
}
