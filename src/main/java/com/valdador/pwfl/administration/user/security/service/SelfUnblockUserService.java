/*
 * Mails a blocked user a one-time unblock token and unblocks the account when the token comes
 * back. Tokens live in an in-memory map keyed by a random UUID, holding the user name and an
 * expiry 24 hours ahead. sendSelfUnblockEmail adds one entry per call. unblock takes the entry out
 * of the map before checking it, loads the user by name and hands the user to BlockedUserService.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lets a blocked user unblock the account: an email carries a one-time token, valid for a day,
 * that the link /api/unblock/{token} (or /api/users/unblock/{token}) hands back.
 */
@Service
public class SelfUnblockUserService {

	private static final Logger log = LoggerFactory.getLogger(SelfUnblockUserService.class);

	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms.
	 */
	private static final long TOKEN_VALIDITY_MS = 24L * 3600 * 1000;

	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();

	@Autowired
	private BlockedUserService blockedUserService;

	@Autowired
	private UserService userService;

	@Autowired
	private EmailService emailService;

	@Autowired
	private EmailConfigurationService emailConfigurationService;

	public void sendSelfUnblockEmail(User user) throws MessagingException {
		if (StringUtils.isBlank(user.getEmail())) {
			throw new IllegalStateException("User " + user.getUserName() + " has no email address");
		}
		EmailConfiguration configuration = emailConfigurationService.getDefaultConfiguration();
		if (configuration == null) {
			throw new IllegalStateException("No default email configuration");
		}
		// Earlier tokens of the same user are not removed here, so each call adds another valid
		// token.
		String token = UUID.randomUUID().toString();
		tokens.put(token, new Token(user.getUserName(), System.currentTimeMillis() + TOKEN_VALIDITY_MS));
		// The token is stored before sending and stays stored if send throws. The mail carries
		// only the relative path /api/unblock/<token>.
		emailService.send(EmailMessage.builder().recipient(user.getEmail()).subject("Account unblocking")
				.content("Your account " + user.getUserName() + " is blocked. To unblock it, open /api/unblock/" + token
						+ " in the application within 24 hours.").isHtml(false).build(), configuration);
		log.info("Self unblock email sent to user {}", user.getUserName());
	}

	/**
	 * Unblocks the account the token was sent for; an unknown or expired token throws.
	 */
	public void unblock(String token) {
		// remove rather than get makes each token single-use: it is consumed even when it turns
		// out expired or its user is missing. The null check is needed because
		// ConcurrentHashMap.remove throws on a null key.
		Token entry = token == null ? null : tokens.remove(token);
		// Strict comparison: a token is still accepted in its exact expiry millisecond.
		if (entry == null || entry.expires < System.currentTimeMillis()) {
			throw new IllegalArgumentException("Unblock token is not valid");
		}
		User user = userService.getUser(entry.userName);
		if (user == null) {
			throw new IllegalArgumentException("User " + entry.userName + " does not exist");
		}
		// Reached only when the token was valid and its user still exists.
		blockedUserService.unblockUser(user);
	}

	/**
	 * Pairs a user name with an absolute expiry in epoch milliseconds.
	 */
	private static class Token {
		private final String userName;
		private final long expires;

		Token(String userName, long expires) {
			this.userName = userName;
			this.expires = expires;
		}
	}
}
