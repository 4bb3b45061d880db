/*
 * Data access for scheduled-task categories and for listing tasks by category. Methods without a
 * Session run through TransactionWrapper, while the Session overloads let a caller combine several
 * steps in one session, such as moving a task and then calling deleteIfEmpty on its old category.
 * The filtered task listing reuses ScheduledTasksTableDAO's package-private criteria, list and
 * count and adds only the category restriction, so both DAOs filter, order and page tasks in the
 * same way.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Reading and storing the categories of scheduled tasks.
 */
public class ScheduledTaskCategoryDAO {

	/**
	 * Categories like the example, by name; limit 0 gives all from start on.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static List<ScheduledTaskCategory> get(ScheduledTaskCategory example, int start, int limit) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Example.create leaves null properties out, so an example with a null name matches
			// every category.
			Criteria criteria = session.createCriteria(ScheduledTaskCategory.class).add(Example.create(example))
					.addOrder(Order.asc("name"));
			// start is a zero-based row offset: start 20 with limit 10 returns the 21st to 30th
			// categories by name.
			criteria.setFirstResult(start);
			if (limit > 0) {
				criteria.setMaxResults(limit);
			}
			return new ArrayList<ScheduledTaskCategory>(criteria.list());
		});
	}

	public static ScheduledTaskCategory get(Long id) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return get(session, id);
		});
	}

	public static ScheduledTaskCategory get(Session session, Long id) {
		return session.get(ScheduledTaskCategory.class, id);
	}

	public static ScheduledTaskCategory getByName(String name) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Names need not be unique, so the query takes the lowest id, and setMaxResults(1)
			// keeps uniqueResult from failing on duplicates. The result is null when no category
			// has the name.
			return (ScheduledTaskCategory) session.createQuery("from ScheduledTaskCategory where name = :name "
					+ "order by id").setParameter("name", name).setMaxResults(1).uniqueResult();
		});
	}

	/**
	 * The tasks of a category (those without one for null) with their parameters loaded.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getTasksWithParameters(Long categoryId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// The fetch join loads parameters in the same query and repeats a task once per
			// parameter, so distinct folds them back into one entity each. The category test is
			// written into the text because an HQL "= :param" comparison cannot match null.
			String hql = "select distinct t from ScheduledTasksTable t left join fetch t.scheduled_tasks_parameters "
					+ "where " + (categoryId == null ? "t.category is null" : "t.category.id = :categoryId")
					+ " order by t.id";
			org.hibernate.query.Query<?> query = session.createQuery(hql);
			// The parameter is bound only in the non-null branch, because the other branch has no
			// placeholder.
			if (categoryId != null) {
				query.setParameter("categoryId", categoryId);
			}
			return new ArrayList<ScheduledTasksTable>((List<ScheduledTasksTable>) query.list());
		});
	}

	/**
	 * A page of the tasks of a category (those without one for null) that match the filters, with their
	 * parameters loaded.
	 */
	public static List<ScheduledTasksTable> getTasksWithParameters(Long categoryId, String query, Boolean active,
			Boolean processing, Order order, Integer start, Integer limit) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Paging happens before the parameters are loaded, so limit counts tasks rather than
			// joined task-parameter rows.
			return ScheduledTasksTableDAO.list(categoryCriteria(session, categoryId, query, active, processing), order,
					start, limit);
		});
	}

	public static Long countTaskWithParametr(Long categoryId, String query, Boolean active, Boolean processing) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return ScheduledTasksTableDAO.count(categoryCriteria(session, categoryId, query, active, processing));
		});
	}

	private static Criteria categoryCriteria(Session session, Long categoryId, String query, Boolean active,
			Boolean processing) {
		Criteria criteria = ScheduledTasksTableDAO.criteria(session, query, active, processing);
		// Follows the same null rule as the unfiltered listing: a null categoryId selects tasks
		// that have no category.
		criteria.add(categoryId == null ? Restrictions.isNull("category") : Restrictions.eq("category.id", categoryId));
		return criteria;
	}

	public static void save(ScheduledTaskCategory category) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			save(session, category);
		});
	}

	public static void save(Session session, ScheduledTaskCategory category) {
		// Inserts when id is null and otherwise updates the row with that id.
		session.saveOrUpdate(category);
	}

	/**
	 * Removes the category when no task belongs to it any more.
	 */
	public static void deleteIfEmpty(Session session, Long categoryId) {
		// An HQL count(*) comes back as a Long; the null check below also covers a missing result.
		Long tasks = (Long) session.createQuery("select count(*) from ScheduledTasksTable t where t.category.id = :id")
				.setParameter("id", categoryId).uniqueResult();
		// Deleting only at zero keeps any remaining task from referring to a removed category.
		if (tasks == null || tasks == 0) {
			ScheduledTaskCategory category = session.get(ScheduledTaskCategory.class, categoryId);
			if (category != null) {
				session.delete(category);
			}
		}
	}
}
