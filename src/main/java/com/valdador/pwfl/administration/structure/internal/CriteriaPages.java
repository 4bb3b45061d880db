package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;

/**
 * Criteria helpers of the structure and substitution finders: pages of entities matching a criteria that may
 * join collections, ordering by paths through to-one associations, and loading of named lazy associations (also
 * for the user finder and DAOs).
 */
public final class CriteriaPages {

	private CriteriaPages() {
	}

	/**
	 * The criteria selects the matching ids (joins may repeat a row); the page is then read by id, so the total
	 * counts entities. The criteria is changed (its projection is set).
	 */
	@SuppressWarnings("unchecked")
	public static <T> CountedResult<T> countedResult(Session session, Class<T> type, DetachedCriteria criteria, Sorter sorter,
			Integer start, Integer limit) {
		criteria.setProjection(Projections.countDistinct("id"));
		Number total = (Number) criteria.getExecutableCriteria(session).uniqueResult();
		if (total == null || total.longValue() == 0) {
			return new CountedResult<>();
		}
		criteria.setProjection(Projections.distinct(Projections.id()));
		Criteria page = session.createCriteria(type);
		page.add(Subqueries.propertyIn("id", criteria));
		addOrder(page, sorter);
		page(page, start, limit);
		return new CountedResult<>(total.longValue(), page.list());
	}

	public static void page(Criteria criteria, Integer start, Integer limit) {
		if (start != null && start > 0) {
			criteria.setFirstResult(start);
		}
		if (limit != null && limit >= 0) {
			criteria.setMaxResults(limit);
		}
	}

	/**
	 * A path such as "higherPosition.symbol" joins its associations (left outer) under aliases. The id comes last
	 * so that pages are stable.
	 */
	public static void addOrder(Criteria criteria, Sorter sorter) {
		if (sorter != null && StringUtils.isNotBlank(sorter.getProperty())) {
			String[] path = sorter.getProperty().split("\\.");
			String alias = null;
			for (int i = 0; i < path.length - 1; i++) {
				String association = alias == null ? path[i] : alias + "." + path[i];
				alias = alias == null ? path[i] : alias + "_" + path[i];
				criteria.createAlias(association, alias, JoinType.LEFT_OUTER_JOIN);
			}
			String property = alias == null ? path[path.length - 1] : alias + "." + path[path.length - 1];
			criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(property) : Order.asc(property));
		}
		criteria.addOrder(Order.asc("id"));
	}

	// Loads the named lazy associations ("roles", "user"...) of a loaded entity (a dotted path loads each step)
	public static <T> T initialize(T entity, String... joins) {
		if (entity != null && joins != null) {
			for (String join : joins) {
				if (StringUtils.isNotBlank(join)) {
					initializePath(entity, join.split("\\."), 0);
				}
			}
		}
		return entity;
	}

	private static void initializePath(Object entity, String[] path, int index) {
		if (entity == null || index >= path.length) {
			return;
		}
		Object value;
		try {
			value = new BeanWrapperImpl(entity).getPropertyValue(path[index]);
		} catch (BeansException e) {
			throw new IllegalArgumentException("Unknown association '" + path[index] + "' of " + entity.getClass().getSimpleName(), e);
		}
		Hibernate.initialize(value);
		if (value instanceof Iterable) {
			for (Object element : (Iterable<?>) value) {
				initializePath(element, path, index + 1);
			}
		} else {
			initializePath(value, path, index + 1);
		}
	}

	public static <T> List<T> initialize(List<T> entities, String... joins) {
		entities.forEach(entity -> initialize(entity, joins));
		return entities;
	}
}
