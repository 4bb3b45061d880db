/*
 * Adds shares of a user dashboard for one user, one group or everyone, or drops them all, by
 * changing the dashboard's share collection; no session call is made here. Each method first
 * checks that the dashboard is a UserDashboard and throws IllegalArgumentException for any other.
 */
package com.valdador.pwfl.dashboard;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shares of user dashboards to users, groups and everyone. The dashboard is one loaded in the caller's transaction;
 * its shares are stored with it.
 */
@Service
@Transactional
public class DashboardSharingService {

	public void stopSharing(Dashboard dashboard) {
		// Clearing the collection removes every kind of share at once.
		userDashboard(dashboard).getDashboardShares().clear();
	}

	public void shareToUser(User user, Dashboard dashboard) {
		// A null user is rejected before the dashboard is checked.
		if (user == null) {
			throw new IllegalArgumentException("User not found");
		}
		UserDashboard userDashboard = userDashboard(dashboard);
		userDashboard.getDashboardShares().add(new UserShare(userDashboard, user));
	}

	public void shareToGroup(UserGroup group, Dashboard dashboard) {
		if (group == null) {
			throw new IllegalArgumentException("Group not found");
		}
		UserDashboard userDashboard = userDashboard(dashboard);
		userDashboard.getDashboardShares().add(new GroupShare(userDashboard, group));
	}

	public void shareToEveryone(Dashboard dashboard) {
		UserDashboard userDashboard = userDashboard(dashboard);
		userDashboard.getDashboardShares().add(new EveryoneShare(userDashboard));
	}

	/**
	 * Any Dashboard that is not a UserDashboard, such as a SystemDashboard, is rejected here.
	 */
	private static UserDashboard userDashboard(Dashboard dashboard) {
		if (dashboard instanceof UserDashboard) {
			return (UserDashboard) dashboard;
		}
		throw new IllegalArgumentException("System dashboard cannot be shared");
	}
}
