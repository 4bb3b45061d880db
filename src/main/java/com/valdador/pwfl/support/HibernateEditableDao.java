/*
 * Implements EditableDao on the SessionFactory's current session. The entity class comes either
 * from the subclass's generic superclass or from the constructor. Lookups run DetachedCriteria
 * through findByCriteria and then walk each requested join path, forcing lazy proxies and
 * collections to load while the session is open.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common Hibernate access of the DAOs: the session of the current Spring transaction, with "joins" naming the
 * associations (dotted paths allowed) that are fetched with the entity.
 */
public abstract class HibernateEditableDao<T, ID extends Serializable> implements EditableDao<T, ID> {

	@Autowired
	private SessionFactory sessionFactory;

	private final Class<T> type;

	@SuppressWarnings("unchecked")
	protected HibernateEditableDao() {
		// Reads the first type argument of the direct superclass. A subclass must therefore extend
		// this class directly with a concrete entity type, such as HibernateEditableDao<Entity,
		// Long>, or the cast to ParameterizedType fails.
		this.type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Used when the entity type is given explicitly, as CustomService does; the session factory is
	 * set here rather than injected.
	 */
	protected HibernateEditableDao(Class<T> type, SessionFactory sessionFactory) {
		this.type = type;
		this.sessionFactory = sessionFactory;
	}

	protected Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	@SuppressWarnings("unchecked")
	public ID save(T entity) {
		return (ID) getSession().save(entity);
	}

	public void update(T entity) {
		getSession().update(entity);
	}

	@SuppressWarnings("unchecked")
	public T merge(T entity) {
		return (T) getSession().merge(entity);
	}

	public void delete(T entity) {
		getSession().delete(entity);
	}

	public T get(ID id, String... joins) {
		// A null id gives null without querying, since Session.get rejects a null id.
		if (id == null) {
			return null;
		}
		T entity = getSession().get(type, id);
		initialize(entity, joins);
		return entity;
	}

	public List<T> getAll(String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(type);
		// DISTINCT_ROOT_ENTITY removes repeated root entities from the list in memory.
		dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		List<T> list = findByCriteria(dc);
		for (T entity : list) {
			initialize(entity, joins);
		}
		return list;
	}

	public T getByField(String field, Object value, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(type);
		dc.add(Restrictions.eq(field, value));
		List<T> list = findByCriteria(dc);
		// When several rows match, the first one is returned; no order is set, so which one comes
		// first is not fixed here.
		if (list.isEmpty()) {
			return null;
		}
		T entity = list.get(0);
		initialize(entity, joins);
		return entity;
	}

	public List<T> findByProperty(String property, Object value, int start, int limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(type);
		dc.add(Restrictions.eq(property, value));
		dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		List<T> list = findByCriteria(dc, start, limit);
		for (T entity : list) {
			initialize(entity, joins);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public <R> List<R> findByCriteria(DetachedCriteria dc) {
		return dc.getExecutableCriteria(getSession()).list();
	}

	@SuppressWarnings("unchecked")
	public <R> List<R> findByCriteria(DetachedCriteria dc, int start, int limit) {
		Criteria c = dc.getExecutableCriteria(getSession());
		c.setFirstResult(start);
		// The start offset is always applied, and a limit of zero or less means no maximum. Start
		// 20 with limit 10 returns rows 21–30; start 20 with limit 0 returns every row from 21 on.
		if (limit > 0) {
			c.setMaxResults(limit);
		}
		return c.list();
	}

	@SuppressWarnings("unchecked")
	public <R> R findOne(DetachedCriteria dc) {
		// Null when nothing matches; Hibernate throws NonUniqueResultException for more than one
		// row.
		return (R) dc.getExecutableCriteria(getSession()).uniqueResult();
	}

	public long countByCriteria(DetachedCriteria dc) {
		// Setting a projection also switches the result transformer to PROJECTION. The projection
		// is cleared and ROOT_ENTITY restored afterwards so the same criteria can list entities
		// again, but any earlier transformer, such as DISTINCT_ROOT_ENTITY, is replaced by
		// ROOT_ENTITY.
		dc.setProjection(Projections.rowCount());
		Object count = dc.getExecutableCriteria(getSession()).uniqueResult();
		dc.setProjection(null);
		dc.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
		return count == null ? 0 : ((Number) count).longValue();
	}

	/**
	 * Loads the named lazy associations, e.g. "directory.device" loads the directory and then its
	 * device.
	 */
	protected void initialize(Object entity, String... joins) {
		if (entity == null || joins == null) {
			return;
		}
		for (String join : joins) {
			// Each join is split at dots and walked from the entity itself.
			initializePath(entity, join.split("\\."), 0);
		}
	}

	private void initializePath(Object current, String[] path, int i) {
		if (current == null || i >= path.length) {
			return;
		}
		Object value;
		try {
			value = org.apache.commons.beanutils.PropertyUtils.getProperty(current, path[i]);
		} catch (Exception e) {
			// a join that the entity does not have loads nothing
			return;
		}
		// Hibernate.initialize loads a lazy proxy or collection. A null value loads nothing, and
		// the recursive call then stops.
		Hibernate.initialize(value);
		// For a collection, every element continues along the rest of the path. "documents.file"
		// loads the documents, then each document's file.
		if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) {
				initializePath(item, path, i + 1);
			}
		} else {
			initializePath(value, path, i + 1);
		}
	}
}
