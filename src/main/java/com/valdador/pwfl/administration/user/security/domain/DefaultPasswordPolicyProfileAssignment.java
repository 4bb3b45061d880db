/*
 * JPA entity linking one user group to a built-in DefaultPasswordPolicyProfile. The unique groupid
 * column allows one such row per group, and PasswordPolicyService deletes assignments of both
 * kinds before saving a new one, so assigning through it leaves a group with a single profile of
 * either kind.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A built-in profile assigned to a group.
 */
@Entity
@Table(name = "pm_default_profile_assignments")
@Getter
@Setter
public class DefaultPasswordPolicyProfileAssignment {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@OneToOne
	@JoinColumn(name = "groupid", unique = true, nullable = false)
	private UserGroup group;

	/**
	 * EnumType.STRING stores the constant name, so renaming a constant breaks existing rows while
	 * reordering constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "defaultprofile", nullable = false)
	private DefaultPasswordPolicyProfile defaultProfile;
}
