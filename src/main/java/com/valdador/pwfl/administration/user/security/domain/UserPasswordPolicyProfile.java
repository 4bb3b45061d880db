/*
 * JPA entity for an administrator-defined password policy in pm_password_profiles, with one
 * nullable column per rule. toProfile copies every column into the shared PasswordPolicyProfile
 * value type with defaultProfile false; that common type is how PasswordPolicyResolverService
 * ranks these profiles against built-in ones and how GlobalPasswordPolicyProfile returns them.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A password policy profile defined by the administrator.
 */
@Entity
@Table(name = "pm_password_profiles")
@Getter
@Setter
public class UserPasswordPolicyProfile {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "profilekey")
	private String profileKey;

	@Column(name = "name")
	private String name;

	@Column(name = "changepasswordtime")
	private Long changePasswordTime;

	@Column(name = "minpasswordlength")
	private Long minPasswordLength;

	@Column(name = "maxpasswordlength")
	private Long maxPasswordLength;

	@Column(name = "requirevariablelettersize")
	private Boolean requireVariableLetterSize;

	@Column(name = "requirenumbers")
	private Boolean requireNumbers;

	@Column(name = "requirespecialcharacters")
	private Boolean requireSpecialCharacters;

	@Column(name = "numberofrememberedbackpasswords")
	private Long numberOfRememberedBackPasswords;

	@Column(name = "sendunblockingemail")
	private Boolean sendUnblockingEmail;

	@Column(name = "forcepasschange")
	private Boolean forcePassChange;

	/**
	 * A lower value ranks stronger when a user's groups carry several profiles; the resolver
	 * treats null as Long.MAX_VALUE, so a null priority loses to any set one.
	 */
	@Column(name = "priority")
	private Long priority;

	/**
	 * A new column needs a matching builder call here, or its value never reaches the password
	 * checks.
	 */
	public PasswordPolicyProfile toProfile() {
		return PasswordPolicyProfile.builder().id(id).profileKey(profileKey).name(name).defaultProfile(false)
				.changePasswordTime(changePasswordTime).minPasswordLength(minPasswordLength).maxPasswordLength(maxPasswordLength)
				.requireVariableLetterSize(requireVariableLetterSize).requireNumbers(requireNumbers)
				.requireSpecialCharacters(requireSpecialCharacters).numberOfRememberedBackPasswords(numberOfRememberedBackPasswords)
				.sendUnblockingEmail(sendUnblockingEmail).forcePassChange(forcePassChange).priority(priority).build();
	}
}
