/*
 * Defines three built-in password policy profiles, each wrapping a PasswordPolicyProfile built
 * when the enum loads and marked as a default profile keyed by the constant's name. They differ
 * only in minimum length, character-class requirements and priority.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;

public enum DefaultPasswordPolicyProfile {

	BASIC(PasswordPolicyProfile.builder()
		.changePasswordTime(30L)
		.minPasswordLength(6L)
		.maxPasswordLength(20L)
		.requireVariableLetterSize(false)
		.requireNumbers(false)
		.requireSpecialCharacters(false)
		.numberOfRememberedBackPasswords(1L)
		.sendUnblockingEmail(false)
		.forcePassChange(false)
		.priority(2L)
		.build()),
	INCREASED(PasswordPolicyProfile.builder()
		.changePasswordTime(30L)
		.minPasswordLength(8L)
		.maxPasswordLength(20L)
		.requireVariableLetterSize(false)
		.requireNumbers(false)
		.requireSpecialCharacters(false)
		.numberOfRememberedBackPasswords(1L)
		.sendUnblockingEmail(false)
		.forcePassChange(false)
		.priority(1L)
		.build()),
	HIGH(PasswordPolicyProfile.builder()
		.changePasswordTime(30L)
		.minPasswordLength(8L)
		.maxPasswordLength(20L)
		.requireVariableLetterSize(true)
		.requireNumbers(true)
		.requireSpecialCharacters(true)
		.numberOfRememberedBackPasswords(1L)
		.sendUnblockingEmail(false)
		.forcePassChange(false)
		.priority(0L)
		.build());

	private PasswordPolicyProfile profile;
	
	private DefaultPasswordPolicyProfile(PasswordPolicyProfile profile){
		profile.setDefaultProfile(true);
		profile.setProfileKey(this.name());
		this.profile = profile;
	}
	
	/**
	 * Mutates and returns the one shared instance, so every caller gets the same object. The id is
	 * the constant's position (BASIC 0, INCREASED 1, HIGH 2); the name comes from message
	 * "password.profile." plus the constant name, with the key as second argument.
	 */
	public PasswordPolicyProfile getProfile(){
		String profileKey = profile.getProfileKey();
		profile.setId(generateId());
		profile.setName(MessageHelper.getMessage("password.profile." + this.name(), profileKey));
		return profile;
	}
	
	private Long generateId(){
		return Long.valueOf(Arrays.asList(DefaultPasswordPolicyProfile.values()).indexOf(this));
	}
	
}
