/*
 * Stores, per process, the language tag of the current LocaleContextHolder locale together with
 * the process's definition id and name as one ProcessLocaleEntry row, and deletes that row on
 * request. Each public method runs its work in one Hibernate transaction taken from
 * TransactionWrapper. The shared save looks the row up by process id and updates it in place, so
 * creating twice for one process rewrites a single row. The subflow variant saves the parent
 * first, then reads its child processes with a plain JDBC query on the session's connection and
 * saves each of them the same way.
 */
package com.talrarex.util.locale;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Records the language (of the current request or thread) that a process was created in, with its definition and
 * name (table pm_process_locales); removed with the process.
 */
public final class ProcessLocale {

	private static final Logger log = Logger.getLogger(ProcessLocale.class);

	/**
	 * A child process is one whose requesting activity belongs to the given process; its
	 * definition id comes from the joined processdefinitions row.
	 */
	private static final String SUBPROCESSES_SQL = "select p.id, p.name, pd.processdefinitionid from processes p"
			+ " join processdefinitions pd on pd.objectid = p.processdefinition"
			+ " join activities a on a.id = p.activityrequesterid where a.processid = ?";

	private ProcessLocale() {
	}

	public static void createProcessLocale(String processId, String processName, String processDefId) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			save(session, processId, processName, processDefId);
		});
	}

	/**
	 * As createProcessLocale, also for the processes that the process's activities started as subflows (those the
	 * engine has stored by now).
	 */
	public static void createProcessLocaleWithSubFlow(SharkTransaction sharkTransaction, String processId,
			String processName, String processDefId) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			save(session, processId, processName, processDefId);
			for (String[] subprocess : subprocesses(session, processId)) {
				save(session, subprocess[0], subprocess[1], subprocess[2]);
			}
		});
	}

	public static void deleteProcessLocale(String processId) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.createQuery("delete from ProcessLocaleEntry where processId = :processId")
					.setParameter("processId", processId)
					.executeUpdate();
		});
	}

	private static void save(Session session, String processId, String processName, String processDefId) {
		// A null id is skipped without error, so a subflow row with a null id adds nothing.
		if (processId == null) {
			return;
		}
		ProcessLocaleEntry entry = session
				.createQuery("from ProcessLocaleEntry where processId = :processId", ProcessLocaleEntry.class)
				.setParameter("processId", processId)
				.uniqueResult();
		// Looking up before creating keeps process_id unique; a second call for the same id
		// overwrites definition, name and locale.
		if (entry == null) {
			entry = new ProcessLocaleEntry();
			entry.setProcessId(processId);
		}
		entry.setProcessDefId(processDefId);
		entry.setName(processName);
		// The locale is read from the calling thread at save time, so every subflow saved in one
		// call gets the same tag as its parent.
		entry.setLocale(LocaleContextHolder.getLocale().toLanguageTag());
		session.saveOrUpdate(entry);
	}

	/** Id, name and definition of each subflow process of the process. */
	private static List<String[]> subprocesses(Session session, String processId) {
		// doReturningWork hands over the session's JDBC connection, so the query runs inside the
		// same transaction; only the statement and result set are closed here.
		return session.doReturningWork(connection -> {
			List<String[]> result = new ArrayList<>();
			try (PreparedStatement statement = connection.prepareStatement(SUBPROCESSES_SQL)) {
				statement.setString(1, processId);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						result.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
					}
				}
			}
			log.debug("Subflows of process " + processId + ": " + result.size());
			return result;
		});
	}
}
