package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

/**
 * A search condition that becomes a Hibernate Criteria restriction.
 */
public interface HibernateFilter {

	Criterion buildCriterion();
}
