/*
 * A share to one user, kept as share_type USER; DashboardMapper lists it with the user's object id
 * and user name.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("USER")
public class UserShare extends DashboardShare {

	/**
	 * Null in rows of other share types.
	 */
	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	protected UserShare() {
	}

	public UserShare(UserDashboard dashboard, User user) {
		super(dashboard);
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
