/*
 * Gives services a generic read layer in which every method forwards to the DAO handed in through
 * setDao, inside the transaction of the class-level @Transactional. setDao has to be called before
 * anything else, because no method checks dao for null. getCountedResult runs a count query and
 * then a sorted, paged fetch on the same criteria.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.support.EditableDao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.transaction.annotation.Transactional;

/**
 * A finder over one DAO; the subclass hands the DAO in through its setter.
 */
@Transactional
public abstract class BaseFinderImpl<T, ID extends Serializable, D extends EditableDao<T, ID>> implements BaseFinder<T, ID> {

	/**
	 * Used directly by subclasses; EditableServiceImpl sends its writes through it.
	 */
	protected D dao;

	public void setDao(D dao) {
		this.dao = dao;
	}

	@Override
	public T get(ID id, String... joins) {
		return dao.get(id, joins);
	}

	@Override
	public List<T> getAll(String... joins) {
		return dao.getAll(joins);
	}

	@Override
	public List<T> findByProperty(String property, Object value, int start, int limit, String... joins) {
		return dao.findByProperty(property, value, start, limit, joins);
	}

	public <R> List<R> findByCriteria(DetachedCriteria dc) {
		return dao.findByCriteria(dc);
	}

	public <R> List<R> findByCriteria(DetachedCriteria dc, int start, int limit) {
		return dao.findByCriteria(dc, start, limit);
	}

	/**
	 * The total number of matches and the page of them that the pagination asks for, in its order.
	 */
	public CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination) {
		// Counted before any sort order is added to dc.
		long total = dao.countByCriteria(dc);
		Sorter sorter = pagination.getSorter();
		// A sorter without a property keeps the criteria's own order. DESC sorts descending and
		// any other direction ascending. addOrder changes dc in place, so a caller that reuses it
		// keeps the added order.
		if (sorter != null && org.apache.commons.lang3.StringUtils.isNotBlank(sorter.getProperty())) {
			dc.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty())
					: Order.asc(sorter.getProperty()));
		}
		// A missing start or limit is passed as 0; e.g. start 20 and limit 10 ask for the 21st to
		// the 30th match.
		List<T> data = dao.findByCriteria(dc, pagination.getStart() == null ? 0 : pagination.getStart(),
				pagination.getLimit() == null ? 0 : pagination.getLimit());
		return new CountedResult<>(total, data);
	}
}
