/*
 * Adds and clears a user's bans of most-used entries; every method runs in a transaction.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The favourites users removed from their most used.
 */
@Service
@Transactional
public class MostUsedBannedService {

	@Autowired
	private SessionFactory sessionFactory;

	public void saveIfNotExists(MostUsedBanned banned) {
		Session session = sessionFactory.getCurrentSession();
		// Reads a null parameter as an empty string, so a ban with a null parameter and one with
		// an empty parameter count as the same.
		Long count = session.createQuery("select count(b) from MostUsedBanned b where b.userId = :userId and b.type = :type"
				+ " and coalesce(b.param, '') = :param", Long.class)
				.setParameter("userId", banned.getUserId())
				.setParameter("type", banned.getType())
				.setParameter("param", banned.getParam() != null ? banned.getParam() : "")
				.uniqueResult();
		// Saves only when no matching ban exists, so banning twice keeps one row.
		if (count == null || count == 0) {
			session.save(banned);
		}
	}

	/**
	 * Removes all of the user's bans, so the banned entries are listed again.
	 */
	public void resetForUser(String userId) {
		sessionFactory.getCurrentSession().createQuery("delete from MostUsedBanned where userId = :userId")
				.setParameter("userId", userId)
				.executeUpdate();
	}
}
