package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;

import org.hibernate.criterion.DetachedCriteria;

public interface SubstitutionFinder {

	// Filter and sort properties may go through substituted, substitute and role
	CountedResult<Substitution> findByFilters(GroupHibernateFilter filters, Pagination pagination);

	// The criteria is on Substitution and may join collections; each substitution is counted once
	CountedResult<Substitution> getCountedResult(DetachedCriteria criteria, Pagination pagination);
}
