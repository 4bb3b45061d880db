package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The default dashboard of a user or of a group (pm_dashboard_defaults): a user dashboard or the id of a system one.
 */
@Entity
@Table(name = "pm_dashboard_defaults")
@Getter
@Setter
public class DefaultDashboard {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	@ManyToOne
	@JoinColumn(name = "group_id")
	private UserGroup group;

	@ManyToOne
	@JoinColumn(name = "dashboard_id")
	private UserDashboard dashboard;

	@Column(name = "system_dashboard_id")
	private String systemDashboardId;
}
