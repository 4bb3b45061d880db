package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.util.SpringContext;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The rules of a password policy: one of the built-in profiles (DefaultPasswordPolicyProfile) or
 * a profile defined by the administrator (UserPasswordPolicyProfile). A lower priority value is a
 * stronger profile.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PasswordPolicyProfile {

	private Long id;
	private String profileKey;
	private String name;
	private boolean defaultProfile;
	// days a password stays valid; 0 or null: no expiry
	private Long changePasswordTime;
	private Long minPasswordLength;
	private Long maxPasswordLength;
	private Boolean requireVariableLetterSize;
	private Boolean requireNumbers;
	private Boolean requireSpecialCharacters;
	private Long numberOfRememberedBackPasswords;
	private Boolean sendUnblockingEmail;
	private Boolean forcePassChange;
	private Long priority;

	/**
	 * Name of the administrator-defined profile with the given id.
	 */
	public static String getName(Long userProfileId) {
		UserPasswordPolicyProfile profile = SpringContext.getBean(PasswordPolicyService.class).get(userProfileId);
		return profile == null ? null : profile.getName();
	}
}
