/*
 * Issues one-time password recovery codes and mails them to users, keeping each code in an
 * in-memory map with its owner and expiry time. Sending first removes the user's earlier codes,
 * stores a fresh random UUID valid for 24 hours, then mails a login link that carries it. A failed
 * send removes the new code again. findForUser turns a code into its user name and drops the code
 * once it has expired, and invalidateForUser removes every code of a user.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Password recovery: a mail to the user carries a one-time uuid, valid for a day, with which the user sets a new
 * password (api/password/change/recovery). A new request replaces the user's earlier uuid.
 */
@Service
public class PasswordRecoveryService {

	private static final Logger log = LoggerFactory.getLogger(PasswordRecoveryService.class);

	/**
	 * 24 hours in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long UUID_VALIDITY_MS = 24L * 3600 * 1000;

	// uuid -> recovery request
	private final Map<String, Recovery> recoveries = new ConcurrentHashMap<String, Recovery>();

	@Autowired
	private EmailService emailService;

	@Autowired
	private EmailConfigurationService emailConfigurationService;

	public void sendPasswordRecoveryEmail(User user) throws MessagingException {
		// Both checks run before any code is created, so a rejected request leaves the map and the
		// user's earlier codes untouched.
		if (StringUtils.isBlank(user.getEmail())) {
			throw new MissingEmailAddressException("User " + user.getUserName() + " has no email address");
		}
		EmailConfiguration configuration = emailConfigurationService.getDefaultConfiguration();
		if (configuration == null) {
			throw new EmailConfigurationException("No default email configuration");
		}
		// Earlier codes are dropped before the new one is stored, so a code mailed earlier stops
		// working once a new one is requested.
		invalidateForUser(user.getUserName());
		String uuid = UUID.randomUUID().toString();
		// The expiry is absolute epoch time: a code stored at 1,000,000 ms expires at 87,400,000
		// ms.
		recoveries.put(uuid, new Recovery(user.getUserName(), System.currentTimeMillis() + UUID_VALIDITY_MS));

		// Built from the current request's context path, so this must run on a thread bound to a
		// servlet request; the result ends in /Login.do?passwordRecovery=<uuid>.
		String link = ServletUriComponentsBuilder.fromCurrentContextPath().path("/Login.do")
				.queryParam("passwordRecovery", uuid).build().toUriString();
		EmailMessage message = EmailMessage.builder()
				.recipient(user.getEmail())
				.subject("Password recovery")
				.content("A new password was requested for the account " + user.getUserName()
						+ ". To set it, open " + link + " within 24 hours. The code is " + uuid + ".")
				.isHtml(false)
				.build();
		try {
			emailService.send(message, configuration);
		} catch (MessagingException | RuntimeException e) {
			// An unsent code is removed so it cannot be redeemed; the user's earlier codes were
			// already removed above and are not restored.
			recoveries.remove(uuid);
			throw e;
		}
		log.info("Password recovery email sent to user {}", user.getUserName());
	}

	/**
	 * The user of a valid uuid; empty for an unknown or expired one.
	 */
	public Optional<String> findForUser(String uuid) {
		// A null uuid is not passed to the map because ConcurrentHashMap.get throws on a null key.
		Recovery recovery = uuid != null ? recoveries.get(uuid) : null;
		if (recovery == null) {
			return Optional.empty();
		}
		// The comparison is strict, so a code is still accepted in its exact expiry millisecond.
		// An expired code leaves the map only when it is looked up here or when the user's codes
		// are invalidated.
		if (recovery.expires < System.currentTimeMillis()) {
			recoveries.remove(uuid);
			return Optional.empty();
		}
		return Optional.of(recovery.userName);
	}

	/**
	 * Drops every uuid of the user.
	 */
	public void invalidateForUser(String userName) {
		// Scans every stored code, so the cost grows with the map size. Removing through the
		// values iterator deletes the whole map entry.
		for (Iterator<Recovery> it = recoveries.values().iterator(); it.hasNext();) {
			if (it.next().userName.equals(userName)) {
				it.remove();
			}
		}
	}

	/**
	 * Pairs a user name with an absolute expiry time in epoch milliseconds; both are fixed once
	 * created.
	 */
	private static class Recovery {
		private final String userName;
		private final long expires;

		Recovery(String userName, long expires) {
			this.userName = userName;
			this.expires = expires;
		}
	}
}
