/*
 * JPA entity for the fallback password policy, holding either a built-in profile or a reference to
 * an administrator-defined one. PasswordPolicyService.assignGlobalProfile deletes all rows and
 * saves one with exactly one of the two fields set, and getGlobalProfile reads the row with the
 * lowest id.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The profile for users whose groups have none: either a built-in or an administrator-defined
 * profile (one row at most).
 */
@Entity
@Table(name = "pm_global_password_profile")
@Getter
@Setter
public class GlobalPasswordPolicyProfile {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Enumerated(EnumType.STRING)
	@Column(name = "defaultprofile")
	private DefaultPasswordPolicyProfile defaultProfile;

	@ManyToOne
	@JoinColumn(name = "profileid")
	private UserPasswordPolicyProfile userProfile;

	/**
	 * The built-in profile wins when set; otherwise the defined profile is converted, so one of
	 * the two must be non-null.
	 */
	public com.valdador.pwfl.administration.user.security.PasswordPolicyProfile toProfile() {
		return defaultProfile != null ? defaultProfile.getProfile() : userProfile.toProfile();
	}
}
