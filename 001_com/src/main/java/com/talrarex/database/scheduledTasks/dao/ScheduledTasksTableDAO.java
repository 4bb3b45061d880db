package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * Reading and storing scheduled tasks; without a session each call runs in (or joins) a transaction.
 */
public class ScheduledTasksTableDAO {

	public static ScheduledTasksTable get(Session session, Long id) {
		return session.get(ScheduledTasksTable.class, id);
	}

	/**
	 * All tasks with their parameters loaded.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getWithParameters() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return new ArrayList<ScheduledTasksTable>(session.createQuery("select distinct t from ScheduledTasksTable t "
					+ "left join fetch t.scheduled_tasks_parameters order by t.id").list());
		});
	}

	/**
	 * The task with its parameters loaded; null when there is none.
	 */
	public static ScheduledTasksTable getWithParameters(Long id) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return (ScheduledTasksTable) session.createQuery("select distinct t from ScheduledTasksTable t "
					+ "left join fetch t.scheduled_tasks_parameters where t.id = :id").setParameter("id", id)
					.uniqueResult();
		});
	}

	public static void update(ScheduledTasksTable task) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.merge(task);
		});
	}

	/**
	 * Stores only the running flag and the last run time.
	 */
	public static void updateStatus(ScheduledTasksTable task) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.createQuery("update ScheduledTasksTable set is_processing = :processing, last_run = :lastRun "
					+ "where id = :id").setParameter("processing", task.getIs_processing())
					.setParameter("lastRun", task.getLast_run()).setParameter("id", task.getId()).executeUpdate();
		});
	}
}
