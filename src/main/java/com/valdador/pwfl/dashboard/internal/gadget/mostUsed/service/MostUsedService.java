/*
 * Counts how often each user opened certain pages and lists the results without banned entries.
 * Each read first recomputes the counters from the audit table and writes them to pm_most_used
 * entities in the same transaction, then queries those rows. Only entries with no parameter are
 * counted this way.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.service;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The favourite types each user uses most. The uses are counted from the user's successful audits of opening the
 * system's pages (pm_audits) and kept in pm_most_used; banned ones are left out.
 */
@Service
@Transactional
public class MostUsedService {

	// audit type of opening a page -> favourite type of the page
	private static final Map<String, String> PAGE_AUDITS = new LinkedHashMap<>();

	static {
		PAGE_AUDITS.put(AuditTypes.AUDIT_OPEN_USER_ACTIVITIES.name(), "tasks");
		PAGE_AUDITS.put(AuditTypes.AUDIT_ENTER_CREATE_PROCESS_TAB.name(), "createProcess");
		PAGE_AUDITS.put(AuditTypes.AUDIT_OPEN_ARCHIVE.name(), "archive");
		PAGE_AUDITS.put(AuditTypes.AUDIT_OPEN_VIEWS.name(), "views");
	}

	/**
	 * Native SQL on pm_audits: one row per audit type, with its number of successful audits and
	 * its latest start.
	 */
	private static final String COUNT_USES = "select auditType, count(*), max(auditStarted) from pm_audits"
			+ " where userId = :userId and auditSuccess = true and auditType in (:types) group by auditType";

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * @param limit null: all
	 * @return the user's most used, not banned, favourite types, most used first
	 */
	public List<MostUsed> getMostUsedByUser(String userId, int start, Integer limit) {
		refresh(userId);
		// Skips zero counters and banned entries, then sorts by count and, on equal counts, by
		// last use: counts of 5 and 2 list the 5 first.
		org.hibernate.query.Query<MostUsed> query = session()
				.createQuery("from MostUsed m where m.userId = :userId and m.counter > 0 and not exists (select b.id from MostUsedBanned b"
						+ " where b.userId = m.userId and b.type = m.type and coalesce(b.param, '') = coalesce(m.param, ''))"
						+ " order by m.counter desc, m.lastUsed desc", MostUsed.class)
				.setParameter("userId", userId)
				.setFirstResult(start);
		// A null, zero or negative limit returns every row from start on.
		if (limit != null && limit > 0) {
			query.setMaxResults(limit);
		}
		return query.list();
	}

	public MostUsed get(Long id) {
		return session().get(MostUsed.class, id);
	}

	private void refresh(String userId) {
		List<?> rows = session().createNativeQuery(COUNT_USES)
				.setParameter("userId", userId)
				.setParameterList("types", new ArrayList<>(PAGE_AUDITS.keySet()))
				.list();
		for (Object row : rows) {
			Object[] values = (Object[]) row;
			// Turns the audit type back into its favourite type; the query asks only for keys of
			// PAGE_AUDITS.
			String type = PAGE_AUDITS.get((String) values[0]);
			MostUsed mostUsed = session()
					.createQuery("from MostUsed where userId = :userId and type = :type and param is null", MostUsed.class)
					.setParameter("userId", userId)
					.setParameter("type", type)
					.uniqueResult();
			if (mostUsed == null) {
				mostUsed = new MostUsed(userId, type, null);
				// The new entity is managed after save, so the values set below are written with
				// the transaction.
				session().save(mostUsed);
			}
			mostUsed.setCounter(((Number) values[1]).longValue());
			// The latest start is read as milliseconds since the epoch.
			mostUsed.setLastUsed(values[2] != null ? new Date(((Number) values[2]).longValue()) : null);
		}
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
