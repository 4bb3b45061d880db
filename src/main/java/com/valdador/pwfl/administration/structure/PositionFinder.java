/*
 * Declares the read queries for positions: caller-built criteria lists, optionally paged, a
 * distinct count, a filtered page with its total, and the positions a user holds.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface PositionFinder {

	List<Position> findByCriteria(DetachedCriteria criteria);

	List<Position> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit);

	long count(DetachedCriteria criteria);

	// Filter properties may go through higherPosition, organizationalUnit, roles and user
	CountedResult<Position> findByFilters(GroupHibernateFilter filters, Pagination pagination);

	/**
	 * The joins name lazy associations that are loaded on each returned position.
	 */
	List<Position> findByUserName(String userName, String... joins);
}
