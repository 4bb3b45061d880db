/*
 * Collects every profile assigned to the user's groups, of both kinds, into one list of
 * PasswordPolicyProfile values before choosing, and asks PasswordPolicyService for the global
 * profile only when that list is empty. validatePasswordFulfillingRequirements then checks a
 * password against one resolved profile, rule by rule. Each method runs in a transaction with the
 * current Hibernate session.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the password policy of a user: the strongest profile (lowest priority value) assigned to
 * one of the user's groups, else the global profile, else none; and checks passwords against it.
 */
@Service
@Transactional
public class PasswordPolicyResolverService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PasswordPolicyService passwordPolicyService;

	public Optional<PasswordPolicyProfile> getForUser(User user) {
		return getForUser(user.getObjectId());
	}

	public Optional<PasswordPolicyProfile> getForUser(Long userId) {
		Session session = sessionFactory.getCurrentSession();
		List<PasswordPolicyProfile> profiles = new ArrayList<PasswordPolicyProfile>();
		// Theta join: each assignment whose group is one of the user's groups, so a user in three
		// groups with defined profiles on two yields two rows.
		session.createQuery("select a from UserPasswordPolicyProfileAssignment a, User u join u.groups g"
				+ " where u.objectId = :userId and a.group = g", UserPasswordPolicyProfileAssignment.class)
				.setParameter("userId", userId).list()
				.forEach(assignment -> profiles.add(assignment.getUserProfile().toProfile()));
		// Built-in assignments join the same list, so built-in and defined profiles compete on
		// priority alone.
		session.createQuery("select a from DefaultPasswordPolicyProfileAssignment a, User u join u.groups g"
				+ " where u.objectId = :userId and a.group = g", DefaultPasswordPolicyProfileAssignment.class)
				.setParameter("userId", userId).list()
				.forEach(assignment -> profiles.add(assignment.getDefaultProfile().getProfile()));
		// A null priority counts as Long.MAX_VALUE; with priorities 3, null and 1 the profile with
		// 1 wins, and on a tie the first in the list wins, so defined profiles come before
		// built-in ones.
		Optional<PasswordPolicyProfile> strongest = profiles.stream()
				.min(Comparator.comparing(profile -> profile.getPriority() == null ? Long.MAX_VALUE : profile.getPriority()));
		if (strongest.isPresent()) {
			return strongest;
		}
		GlobalPasswordPolicyProfile global = passwordPolicyService.getGlobalProfile();
		// With no group profile and no global row the result is Optional.empty().
		return global == null ? Optional.empty() : Optional.of(global.toProfile());
	}

	/**
	 * Throws IllegalArgumentException naming the first rule the password breaks.
	 */
	public void validatePasswordFulfillingRequirements(PasswordPolicyProfile profile, String password) {
		// Null is checked as the empty string, so it fails the first enabled rule or the blank
		// check at the end.
		String value = password == null ? "" : password;
		// With a minimum of 8, "abc12" (5 characters) throws here before any other rule is
		// checked.
		if (profile.getMinPasswordLength() != null && value.length() < profile.getMinPasswordLength()) {
			throw new IllegalArgumentException("Password is shorter than " + profile.getMinPasswordLength() + " characters");
		}
		// A null or non-positive maximum turns this check off.
		if (profile.getMaxPasswordLength() != null && profile.getMaxPasswordLength() > 0 && value.length() > profile.getMaxPasswordLength()) {
			throw new IllegalArgumentException("Password is longer than " + profile.getMaxPasswordLength() + " characters");
		}
		// At least one upper-case and one lower-case character are needed: "password1" fails and
		// "Password1" passes.
		if (Boolean.TRUE.equals(profile.getRequireVariableLetterSize())
				&& (value.chars().noneMatch(Character::isUpperCase) || value.chars().noneMatch(Character::isLowerCase))) {
			throw new IllegalArgumentException("Password needs upper and lower case letters");
		}
		if (Boolean.TRUE.equals(profile.getRequireNumbers()) && value.chars().noneMatch(Character::isDigit)) {
			throw new IllegalArgumentException("Password needs a digit");
		}
		// Any character that is not a letter, digit or whitespace counts as special: "Pass word1"
		// fails and "Pass-word1" passes; an empty string fails too, since allMatch over no
		// characters is true.
		if (Boolean.TRUE.equals(profile.getRequireSpecialCharacters())
				&& value.chars().allMatch(c -> Character.isLetterOrDigit(c) || Character.isWhitespace(c))) {
			throw new IllegalArgumentException("Password needs a special character");
		}
		// Reached only when every enabled rule passed, so even a profile with no rules rejects
		// null, empty or whitespace-only passwords.
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("Password is empty");
		}
	}
}
