/*
 * Runs substitution criteria against the current Hibernate session inside a read-only transaction.
 * CriteriaPages does both the paging and the total count. findByFilters starts from
 * SubstitutionCriteria.joined, so the paths of the group filter through substituted, substitute
 * and role resolve against those aliases.
 */
package com.valdador.pwfl.administration.substitution.internal;

import com.valdador.pwfl.administration.structure.internal.CriteriaPages;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class SubstitutionFinderImpl implements SubstitutionFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public CountedResult<Substitution> findByFilters(GroupHibernateFilter filters, Pagination pagination) {
		DetachedCriteria dc = SubstitutionCriteria.joined();
		// The filter's criterion is ANDed onto the joined base criteria.
		dc.add(filters.buildCriterion());
		return getCountedResult(dc, pagination);
	}

	@Override
	public CountedResult<Substitution> getCountedResult(DetachedCriteria criteria, Pagination pagination) {
		// Pagination supplies the sorter, the first row and the page size.
		return CriteriaPages.countedResult(sessionFactory.getCurrentSession(), Substitution.class, criteria, pagination.getSorter(),
				pagination.getStart(), pagination.getLimit());
	}
}
