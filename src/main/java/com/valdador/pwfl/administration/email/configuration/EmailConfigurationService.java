/*
 * Stores mail configurations through the DAO, each public call in one transaction. Save and update
 * both run prepare first. prepare encrypts the incoming plain password in place and, when this
 * configuration is the default, clears the default flag on every other stored configuration.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.talrarex.security.TextCipher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored mail configurations. The password of a saved or updated configuration comes in plain text and is stored
 * encrypted; at most one configuration is the default.
 */
@Service
@Transactional
public class EmailConfigurationService {

	@Autowired
	private EmailConfigurationDao emailConfigurationDao;

	public Long save(EmailConfiguration configuration) {
		// Forces a new row. With a null id, the check in prepare treats every stored configuration
		// as another one, so all their default flags are cleared.
		configuration.setId(null);
		prepare(configuration);
		return emailConfigurationDao.save(configuration);
	}

	public void update(EmailConfiguration configuration) {
		prepare(configuration);
		emailConfigurationDao.merge(configuration);
	}

	public void delete(EmailConfiguration configuration) {
		// Deletes the instance that merge returns for the given configuration rather than the
		// argument itself.
		emailConfigurationDao.delete(emailConfigurationDao.merge(configuration));
	}

	public EmailConfiguration get(Long id, String... joins) {
		return emailConfigurationDao.get(id, joins);
	}

	public List<EmailConfiguration> getAll(String... joins) {
		return emailConfigurationDao.getAll(joins);
	}

	/**
	 * The default configuration; null when there is none.
	 */
	public EmailConfiguration getDefaultConfiguration() {
		// Loads the linked OAuth2 connection along with the configuration.
		return emailConfigurationDao.getByField("defaultConfiguration", Boolean.TRUE, "oauth2Connection");
	}

	/**
	 * Precondition: the password field holds plain text, because whatever it holds is encrypted;
	 * null or empty stays as it is. An encryption failure stops save or update before the DAO is
	 * reached.
	 */
	private void prepare(EmailConfiguration configuration) {
		String password = configuration.getEncryptedUserPassword();
		if (password != null && !password.isEmpty()) {
			try {
				configuration.setEncryptedUserPassword(TextCipher.encrypt(password));
			} catch (Exception e) {
				throw new IllegalStateException("The mail password cannot be encrypted", e);
			}
		}
		if (Boolean.TRUE.equals(configuration.getDefaultConfiguration())) {
			for (EmailConfiguration other : emailConfigurationDao.getAll()) {
				if (!other.getId().equals(configuration.getId()) && Boolean.TRUE.equals(other.getDefaultConfiguration())) {
					other.setDefaultConfiguration(Boolean.FALSE);
				}
			}
		}
	}
}
