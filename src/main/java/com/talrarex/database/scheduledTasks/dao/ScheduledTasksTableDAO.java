package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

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

	/**
	 * A page of the tasks that match the filters (a null filter is left out), with their parameters loaded.
	 */
	public static List<ScheduledTasksTable> getWithParameters(String query, Boolean active, Boolean processing,
			Order order, Integer start, Integer limit) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return list(criteria(session, query, active, processing), order, start, limit);
		});
	}

	public static Long countTask(String query, Boolean active, Boolean processing) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return count(criteria(session, query, active, processing));
		});
	}

	/**
	 * Tasks whose name, description, class or method contains the text (any letter case), with the given active
	 * and running flags.
	 */
	@SuppressWarnings("deprecation")
	static Criteria criteria(Session session, String query, Boolean active, Boolean processing) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		if (StringUtils.isNotBlank(query)) {
			String text = query.trim();
			criteria.add(Restrictions.or(Restrictions.ilike("name", text, MatchMode.ANYWHERE),
					Restrictions.ilike("description", text, MatchMode.ANYWHERE),
					Restrictions.ilike("class_name", text, MatchMode.ANYWHERE),
					Restrictions.ilike("method_name", text, MatchMode.ANYWHERE)));
		}
		if (active != null) {
			criteria.add(Restrictions.eq("is_active", active));
		}
		if (processing != null) {
			criteria.add(Restrictions.eq("is_processing", processing));
		}
		return criteria;
	}

	@SuppressWarnings("unchecked")
	static List<ScheduledTasksTable> list(Criteria criteria, Order order, Integer start, Integer limit) {
		if (order != null) {
			criteria.addOrder(order);
		}
		criteria.addOrder(Order.asc("id"));
		if (start != null) {
			criteria.setFirstResult(start);
		}
		if (limit != null && limit > 0) {
			criteria.setMaxResults(limit);
		}
		List<ScheduledTasksTable> tasks = new ArrayList<ScheduledTasksTable>(criteria.list());
		// the page is cut first, then each task's parameters are loaded in the same session
		tasks.forEach(task -> Hibernate.initialize(task.getScheduled_tasks_parameters()));
		return tasks;
	}

	static Long count(Criteria criteria) {
		return (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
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
