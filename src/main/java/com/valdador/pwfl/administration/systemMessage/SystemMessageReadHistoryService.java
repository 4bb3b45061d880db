package com.valdador.pwfl.administration.systemMessage;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which users read which system messages.
 */
@Service
@Transactional
public class SystemMessageReadHistoryService {

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Records that the user read the message; a message already read stays with its first read date.
	 */
	public void markAsRead(SystemMessage systemMessage, String username) {
		Session session = sessionFactory.getCurrentSession();
		Long read = session.createQuery("select count(h) from SystemMessageReadHistory h where h.messageId = :id"
				+ " and h.username = :username", Long.class).setParameter("id", systemMessage.getId())
				.setParameter("username", username).uniqueResult();
		if (read != null && read > 0) {
			return;
		}
		SystemMessageReadHistory history = new SystemMessageReadHistory();
		history.setMessageId(systemMessage.getId());
		history.setUsername(username);
		history.setReadDate(new Date());
		session.save(history);
	}
}
