/*
 * Reads and writes OAuth2 clients through the DAO, each call in one transaction. delete removes
 * the instance that merge returns for the given client, so a client loaded in an earlier
 * transaction can be passed.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored OAuth2 clients.
 */
@Service
@Transactional
public class OAuth2ClientService {

	@Autowired
	private OAuth2ClientDao oAuth2ClientDao;

	public OAuth2Client get(Long id, String... joins) {
		return oAuth2ClientDao.get(id, joins);
	}

	public List<OAuth2Client> getAll(String... joins) {
		return oAuth2ClientDao.getAll(joins);
	}

	public Long save(OAuth2Client client) {
		return oAuth2ClientDao.save(client);
	}

	public void update(OAuth2Client client) {
		oAuth2ClientDao.merge(client);
	}

	public void delete(OAuth2Client client) {
		oAuth2ClientDao.delete(oAuth2ClientDao.merge(client));
	}
}
