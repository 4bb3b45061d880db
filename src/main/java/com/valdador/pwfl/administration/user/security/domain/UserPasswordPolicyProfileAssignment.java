/*
 * JPA entity linking one user group to an administrator-defined profile. groupid is unique, so a
 * group has at most one such row, while profileid is many-to-one, so one profile can serve many
 * groups; both columns are non-null.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An administrator-defined profile assigned to a group.
 */
@Entity
@Table(name = "pm_password_profile_assignments")
@Getter
@Setter
public class UserPasswordPolicyProfileAssignment {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@OneToOne
	@JoinColumn(name = "groupid", unique = true, nullable = false)
	private UserGroup group;

	@ManyToOne
	@JoinColumn(name = "profileid", nullable = false)
	private UserPasswordPolicyProfile userProfile;
}
