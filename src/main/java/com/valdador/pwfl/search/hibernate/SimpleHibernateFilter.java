/*
 * Turns one property, operator and value into a single Hibernate Restrictions criterion by
 * switching on the operator, with no escaping or wrapping of the value.
 */
package com.valdador.pwfl.search.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

import com.valdador.pwfl.search.FilterOperator;

/**
 * One condition on one property: property, operator and value (the value is unused for ISNULL).
 */
public class SimpleHibernateFilter implements HibernateFilter {

	private final String property;
	private final Object value;
	private final FilterOperator operator;

	public SimpleHibernateFilter(String property, Object value, FilterOperator operator) {
		this.property = property;
		this.value = value;
		this.operator = operator;
	}

	public SimpleHibernateFilter(String property, FilterOperator operator) {
		this(property, null, operator);
	}

	@Override
	public Criterion buildCriterion() {
		switch (operator) {
		case EQ:
			return Restrictions.eq(property, value);
		case LT:
			return Restrictions.lt(property, value);
		case GE:
			return Restrictions.ge(property, value);
		case LIKE:
			// the callers give the pattern with its own % signs
			return Restrictions.like(property, String.valueOf(value), MatchMode.EXACT);
		// Case-insensitive counterpart of LIKE, also with EXACT, so the caller's pattern is used
		// as given. A null value becomes the pattern "null" through String.valueOf.
		case ILIKE:
			return Restrictions.ilike(property, String.valueOf(value), MatchMode.EXACT);
		// IN takes a Collection, an array, or a single value. A single value goes to the varargs
		// overload and becomes a one-element list.
		case IN:
			if (value instanceof Collection) {
				return Restrictions.in(property, (Collection<?>) value);
			}
			if (value instanceof Object[]) {
				return Restrictions.in(property, (Object[]) value);
			}
			return Restrictions.in(property, value);
		case ISNULL:
			return Restrictions.isNull(property);
		// An operator with no case here throws this exception. A null operator fails earlier, with
		// a NullPointerException from the switch.
		default:
			throw new IllegalStateException("Unknown operator " + operator);
		}
	}
}
