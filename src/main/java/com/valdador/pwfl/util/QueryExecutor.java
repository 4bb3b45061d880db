/*
 * Thin wrappers over the Hibernate session bound to the current transaction. Each method looks the
 * session up again through getSession, so the class keeps no state of its own and works only where
 * a current session exists. The query builders return queries that have not run yet, while save
 * and the two finders act at once.
 */
package com.valdador.pwfl.util;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Queries on the session of the current Spring transaction; callers run inside one.
 */
@Component
public class QueryExecutor {

	@Autowired
	private SessionFactory sessionFactory;

	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	public Query createQuery(String hql) {
		return getSession().createQuery(hql);
	}

	public SQLQuery createSQLQuery(String sql) {
		return getSession().createSQLQuery(sql);
	}

	public void save(Object entity) {
		getSession().save(entity);
	}

	/**
	 * uniqueResult gives null when no row matches and throws when more than one row matches.
	 */
	public Object findOne(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(getSession()).uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(getSession()).list();
	}
}
