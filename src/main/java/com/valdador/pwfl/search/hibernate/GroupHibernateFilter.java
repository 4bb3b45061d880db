/*
 * Builds one Hibernate junction from child filters. Each child's criterion is added to a
 * disjunction when the operator is OR and to a conjunction otherwise, so groups can nest into
 * AND/OR trees.
 */
package com.valdador.pwfl.search.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

import com.valdador.pwfl.search.LogicOperator;

/**
 * Filters joined by AND (the default) or OR. An empty group restricts nothing.
 */
public class GroupHibernateFilter implements HibernateFilter {

	private LogicOperator logicOperator = LogicOperator.AND;
	private List<HibernateFilter> filters = new ArrayList<>();

	public GroupHibernateFilter() {
	}

	public GroupHibernateFilter(LogicOperator logicOperator) {
		this.logicOperator = logicOperator;
	}

	public void setLogicOperator(LogicOperator logicOperator) {
		this.logicOperator = logicOperator;
	}

	public void setFilters(List<HibernateFilter> filters) {
		// The list is copied, so later changes to the caller's list do not reach the group, and
		// addFilter appends only to the copy.
		this.filters = new ArrayList<>(filters);
	}

	public void addFilter(HibernateFilter filter) {
		filters.add(filter);
	}

	@Override
	public Criterion buildCriterion() {
		if (filters.isEmpty()) {
			return Restrictions.conjunction();
		}
		// Any operator other than OR, including null, gives a conjunction.
		Junction junction = logicOperator == LogicOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
		for (HibernateFilter filter : filters) {
			junction.add(filter.buildCriterion());
		}
		return junction;
	}
}
