/*
 * Declares the persistence operations of one entity type: saving, updating, merging and deleting,
 * lookups by id, field or property, and criteria queries with paging, single results and counting.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Reading and writing one entity type; "joins" name the associations loaded with the result.
 */
public interface EditableDao<T, ID extends Serializable> {

	ID save(T entity);

	void update(T entity);

	T merge(T entity);

	void delete(T entity);

	T get(ID id, String... joins);

	List<T> getAll(String... joins);

	T getByField(String field, Object value, String... joins);

	List<T> findByProperty(String property, Object value, int start, int limit, String... joins);

	<R> List<R> findByCriteria(DetachedCriteria dc);

	<R> List<R> findByCriteria(DetachedCriteria dc, int start, int limit);

	<R> R findOne(DetachedCriteria dc);

	long countByCriteria(DetachedCriteria dc);
}
