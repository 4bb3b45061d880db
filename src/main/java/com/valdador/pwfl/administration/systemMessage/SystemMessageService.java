/*
 * Lists, stores, updates and deletes system messages through the current Hibernate session, with
 * each public method running in a Spring transaction. save and update pass the text through
 * sanitizeMessage before Hibernate writes it. getSystemMessages pages and sorts the list and
 * counts all rows separately. delete first removes the message's read history and then removes the
 * message in the same transaction.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored system messages; their text may hold basic HTML, cleaned of anything else by {@link #sanitizeMessage}.
 */
@Service
@Transactional
public class SystemMessageService {

	/**
	 * These are the only property names that getSystemMessages puts into the HQL order clause. Any
	 * other orderBy falls back to "id".
	 */
	private static final List<String> ORDER_PROPERTIES = java.util.Arrays.asList("id", "message", "startDate",
			"finishDate", "groupId", "enabled", "afterLogin");

	@Autowired
	private SessionFactory sessionFactory;

	public CountedResult<SystemMessage> getSystemMessages(Integer start, Integer limit, String orderBy,
			SortDirection orderDirection) {
		Session session = sessionFactory.getCurrentSession();
		// The order column is concatenated into the query string, so it must come from
		// ORDER_PROPERTIES. An unknown or null orderBy sorts by id.
		String property = ORDER_PROPERTIES.contains(orderBy) ? orderBy : "id";
		String direction = orderDirection == SortDirection.DESC ? "desc" : "asc";
		// The count ignores start and limit, so total is the size of the whole table and not of
		// the returned page.
		Long total = session.createQuery("select count(m) from SystemMessage m", Long.class).uniqueResult();
		org.hibernate.query.Query<SystemMessage> query = session
				.createQuery("from SystemMessage m order by m." + property + " " + direction, SystemMessage.class);
		// A null start begins at the first row.
		query.setFirstResult(start == null ? 0 : start);
		// A null, zero or negative limit sets no maximum, so every row from start onward is
		// returned.
		if (limit != null && limit > 0) {
			query.setMaxResults(limit);
		}
		// A null count is reported as 0.
		return new CountedResult<>(total == null ? 0 : total, query.list());
	}

	public Long save(SystemMessage systemMessage) {
		systemMessage.setMessage(sanitizeMessage(systemMessage.getMessage()));
		// Hibernate returns the generated identifier, which this method casts to Long.
		return (Long) sessionFactory.getCurrentSession().save(systemMessage);
	}

	public SystemMessage get(long id) throws SystemMessageNotFoundException {
		SystemMessage systemMessage = sessionFactory.getCurrentSession().get(SystemMessage.class, id);
		if (systemMessage == null) {
			throw new SystemMessageNotFoundException("System message " + id + " not found");
		}
		return systemMessage;
	}

	public void update(SystemMessage systemMessage) {
		systemMessage.setMessage(sanitizeMessage(systemMessage.getMessage()));
		// merge copies the state onto the session's managed instance. The argument itself stays
		// detached.
		sessionFactory.getCurrentSession().merge(systemMessage);
	}

	/**
	 * Deletes the message with its read history.
	 */
	public void delete(SystemMessage systemMessage) {
		Session session = sessionFactory.getCurrentSession();
		// The history rows are removed by a bulk HQL delete before the message. Both deletes share
		// the class-level transaction.
		session.createQuery("delete from SystemMessageReadHistory h where h.messageId = :id")
				.setParameter("id", systemMessage.getId()).executeUpdate();
		// Merging first gives a managed instance to delete even when the caller passes a detached
		// message.
		session.delete(session.merge(systemMessage));
	}

	/**
	 * The message with only basic formatting tags (and links) kept.
	 */
	public String sanitizeMessage(String message) {
		// Null and "" are returned as they are, without calling Jsoup.
		if (StringUtils.isEmpty(message)) {
			return message;
		}
		// Tags outside the safelist are dropped and their text is kept, so "<div><b>hi</b></div>"
		// becomes "<b>hi</b>".
		return Jsoup.clean(message, Safelist.basic());
	}
}
