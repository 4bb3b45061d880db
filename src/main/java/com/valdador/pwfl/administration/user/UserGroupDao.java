/*
 * Looks groups up through the caller's session, by id or by one property, and passes the result
 * and the requested joins to CriteriaPages.initialize.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.internal.CriteriaPages;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads groups (table grouptable). Runs in the caller's transaction.
 */
@Repository
public class UserGroupDao {

	@Autowired
	private SessionFactory sessionFactory;

	public UserGroup get(Long id, String... joins) {
		if (id == null) {
			return null;
		}
		UserGroup group = sessionFactory.getCurrentSession().get(UserGroup.class, id);
		CriteriaPages.initialize(group, joins);
		return group;
	}

	public UserGroup findOneByProperty(String property, Object value, String... joins) {
		// A null value becomes an is-null test, since an equals comparison with null matches no
		// row; setMaxResults(1) makes uniqueResult return one match instead of throwing when
		// several groups match.
		UserGroup group = (UserGroup) sessionFactory.getCurrentSession().createCriteria(UserGroup.class)
				.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value))
				.setMaxResults(1)
				.uniqueResult();
		CriteriaPages.initialize(group, joins);
		return group;
	}
}
