package com.valdador.pwfl.administration.user;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of user data before it is stored.
 */
public final class UserValidator {

	private static final int MAX_NAME_LENGTH = 50;

	// No blanks or characters that break URLs, SQL or markup; one "/" separates a domain from the account
	private static final Pattern USER_NAME = Pattern.compile("^[^\\s/<>\"';,\\\\|?*%&#]+(/[^\\s/<>\"';,\\\\|?*%&#]+)?$");

	private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

	private UserValidator() {
	}

	public static boolean isUserNameEmpty(String userName) {
		return StringUtils.isBlank(userName);
	}

	public static boolean isUserNameValid(String userName) {
		return userName != null && USER_NAME.matcher(userName).matches();
	}

	public static boolean isUserFirstNameValid(String firstName) {
		return firstName == null || firstName.length() <= MAX_NAME_LENGTH;
	}

	public static boolean isUserLastNameValid(String lastName) {
		return lastName == null || lastName.length() <= MAX_NAME_LENGTH;
	}

	// An empty address is allowed
	public static boolean isEmailValid(String email) {
		return StringUtils.isBlank(email) || EMAIL.matcher(email.trim()).matches();
	}

	public static boolean doesUserExists(User user) {
		return user != null;
	}

	public static boolean hasUserGroup(User user) {
		return user.getGroups() != null && !user.getGroups().isEmpty();
	}
}
