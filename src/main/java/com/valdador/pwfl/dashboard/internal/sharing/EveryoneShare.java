/*
 * A share to everyone, kept as share_type ALL with no user or group; DashboardMapper lists it as
 * ALL.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.dashboard.internal.UserDashboard;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("ALL")
public class EveryoneShare extends DashboardShare {

	protected EveryoneShare() {
	}

	public EveryoneShare(UserDashboard dashboard) {
		super(dashboard);
	}
}
