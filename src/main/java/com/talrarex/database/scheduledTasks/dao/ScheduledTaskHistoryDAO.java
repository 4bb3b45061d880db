/*
 * Data access for the run history of tasks. A paged, newest-first list and its total count serve a
 * history page, and save stores one run record; each call runs in its own TransactionWrapper
 * transaction.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading and storing the run history of scheduled tasks.
 */
public class ScheduledTaskHistoryDAO {

	/**
	 * The runs of a task, newest first; limit 0 gives all from start on.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskHistory> getByTaskId(Long taskId, int start, int limit) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			org.hibernate.query.Query<?> query = session.createQuery("from ScheduledTaskHistory h where h.task.id = "
					+ ":taskId order by h.startDate desc, h.id desc").setParameter("taskId", taskId);
			// The offset is zero-based, so start 0 with limit 0 returns every run.
			query.setFirstResult(start);
			if (limit > 0) {
				query.setMaxResults(limit);
			}
			return new ArrayList<ScheduledTaskHistory>((List<ScheduledTaskHistory>) query.list());
		});
	}

	public static Long getByTaskIdCount(Long taskId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Counts the same rows as getByTaskId without paging, so a caller can work out the
			// number of pages.
			return (Long) session.createQuery("select count(*) from ScheduledTaskHistory h where h.task.id = :taskId")
					.setParameter("taskId", taskId).uniqueResult();
		});
	}

	public static void save(ScheduledTaskHistory history) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// saveOrUpdate inserts a run with a null id and updates one that already has an id,
			// for example to record its finish date and result.
			session.saveOrUpdate(history);
		});
	}
}
