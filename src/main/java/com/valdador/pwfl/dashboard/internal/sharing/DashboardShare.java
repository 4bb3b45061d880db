/*
 * Stores every kind of dashboard share in one table, told apart by share_type: ALL for
 * EveryoneShare, GROUP for GroupShare and USER for UserShare. UserDashboard owns the shares and
 * removes a share's row when it leaves its set.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.dashboard.internal.UserDashboard;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A share of a user dashboard (pm_dashboard_shares): to a user, a group or everyone (column share_type).
 */
@Entity
@Table(name = "pm_dashboard_shares")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "share_type")
public abstract class DashboardShare {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Required; the owning UserDashboard maps its shares by this field.
	 */
	@ManyToOne
	@JoinColumn(name = "dashboard_id", nullable = false)
	private UserDashboard dashboard;

	/**
	 * For JPA, which creates shares by reflection.
	 */
	protected DashboardShare() {
	}

	protected DashboardShare(UserDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public Long getId() {
		return id;
	}

	public UserDashboard getDashboard() {
		return dashboard;
	}
}
