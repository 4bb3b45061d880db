package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;

/**
 * A condition on one user property (see UserPropertyFilter), for UserFinder.findByFilters.
 */
public class SimpleHibernateUserFilter extends SimpleHibernateFilter {

	public SimpleHibernateUserFilter(UserPropertyFilter property, Object value, FilterOperator operator) {
		super(property.getProperty(), value, operator);
	}
}
