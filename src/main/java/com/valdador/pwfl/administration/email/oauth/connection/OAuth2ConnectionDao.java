/*
 * Hibernate storage of OAuth2 connections; every operation comes unchanged from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class OAuth2ConnectionDao extends HibernateEditableDao<OAuth2Connection, Long> {
}
