/*
 * Hibernate storage of OAuth2 clients; every operation comes unchanged from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class OAuth2ClientDao extends HibernateEditableDao<OAuth2Client, Long> {
}
