/*
 * Stores OAuth2 connections and tells whether mail configurations reference them. The in-use check
 * counts mail configurations whose oauth2Connection points at a connection, and hasConnectionInUse
 * repeats that count for each connection of a client. getByClientId returns one page of a client's
 * connections together with their total count.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored OAuth2 connections; a connection that a mail configuration uses is "in use".
 */
@Service
@Transactional
public class OAuth2ConnectionService {

	@Autowired
	private OAuth2ConnectionDao oAuth2ConnectionDao;

	public OAuth2Connection get(Long id) {
		return oAuth2ConnectionDao.get(id);
	}

	public Long save(OAuth2Connection connection) {
		return oAuth2ConnectionDao.save(connection);
	}

	public void update(OAuth2Connection connection) {
		oAuth2ConnectionDao.merge(connection);
	}

	public void delete(OAuth2Connection connection) {
		oAuth2ConnectionDao.delete(oAuth2ConnectionDao.merge(connection));
	}

	public boolean isConnectionInUse(OAuth2Connection connection) {
		// The criteria select mail configurations, not connections, so the count is the number of
		// configurations using this connection.
		DetachedCriteria criteria = DetachedCriteria.forClass(EmailConfiguration.class)
				.add(Restrictions.eq("oauth2Connection.id", connection.getId()));
		return oAuth2ConnectionDao.countByCriteria(criteria) > 0;
	}

	public boolean hasConnectionInUse(OAuth2Client client) {
		// Runs one count query per connection and stops at the first one in use; a client without
		// connections gives false.
		for (OAuth2Connection connection : client.getConnections()) {
			if (isConnectionInUse(connection)) {
				return true;
			}
		}
		return false;
	}

	public CountedResult<OAuth2Connection> getByClientId(Long clientId, Integer start, Integer limit, Sorter sorter) {
		DetachedCriteria criteria = DetachedCriteria.forClass(OAuth2Connection.class)
				.add(Restrictions.eq("clientId", clientId));
		// Counted before any order is added, so the total covers all of the client's connections,
		// not just the page.
		long total = oAuth2ConnectionDao.countByCriteria(criteria);
		if (sorter != null && StringUtils.isNotBlank(sorter.getProperty())) {
			// Only DESC sorts descending; any other or null direction sorts ascending. Without a
			// sort property, ordering by id keeps pages stable between calls.
			criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty())
					: Order.asc(sorter.getProperty()));
		} else {
			criteria.addOrder(Order.asc("id"));
		}
		List<OAuth2Connection> data = oAuth2ConnectionDao.findByCriteria(criteria, start == null ? 0 : start,
				limit == null ? 0 : limit);
		return new CountedResult<>(total, data);
	}
}
