package com.valdador.pwfl.administration.user.security.service;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.exception.PasswordAlreadyAssignedException;
import com.valdador.pwfl.administration.user.security.exception.SelfAssignPasswordLinkExpiredException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A user created without a password (waiting for password assignment) sets it through a link whose token is
 * the text "userId;expirationTime" encrypted with TextCipher.
 */
@Service
public class SelfPasswordAssignService {

	private static final Logger log = LoggerFactory.getLogger(SelfPasswordAssignService.class);

	@Autowired
	private UserService userService;

	/**
	 * Reads the token; an expired link throws SelfAssignPasswordLinkExpiredException, a token that cannot be
	 * read IllegalArgumentException.
	 */
	public PasswordAssignToken decryptSelfAssignPasswordToken(String token) {
		String[] parts;
		try {
			parts = TextCipher.decrypt(token).split(";");
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid password assignment token", e);
		}
		if (parts.length != 2) {
			throw new IllegalArgumentException("Invalid password assignment token");
		}
		PasswordAssignToken passwordAssignToken;
		try {
			passwordAssignToken = new PasswordAssignToken(parts[0], Long.parseLong(parts[1]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid password assignment token", e);
		}
		if (passwordAssignToken.getExpirationTime() < System.currentTimeMillis()) {
			throw new SelfAssignPasswordLinkExpiredException("The password assignment link has expired");
		}
		return passwordAssignToken;
	}

	/**
	 * Sets the password of the token's user once: a user no longer waiting for it throws
	 * PasswordAlreadyAssignedException.
	 */
	public void assignPasswordForUser(PasswordAssignToken passwordAssignToken, String password) {
		User user = userService.getUser(Long.valueOf(passwordAssignToken.getUserId()));
		if (user == null) {
			throw new IllegalArgumentException("User " + passwordAssignToken.getUserId() + " does not exist");
		}
		if (!user.isWaitingForPasswordAssign()) {
			throw new PasswordAlreadyAssignedException("The password of user " + user.getUserName() + " is already assigned");
		}
		userService.changeUserPassword(user.getUserName(), password);
		user = userService.getUser(user.getUserName());
		user.setWaitingForPasswordAssign(false);
		userService.updateUser(user);
		log.info("User {} assigned the password", user.getUserName());
	}
}
