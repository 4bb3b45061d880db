/*
 * Searches roles with a Criteria query built from the optional filters, and getAll is that search
 * with no filter. Results are sorted by role name, then by id.
 */
package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class RoleFinderImpl implements RoleFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public List<Role> getAll() {
		return findRoles(null, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Role> findRoles(String name, String packageId, String processDefId) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Role.class);
		if (StringUtils.isNotBlank(name)) {
			// The name is trimmed and matched case-insensitively anywhere in roleName, so " ord "
			// matches "Order clerk".
			criteria.add(Restrictions.ilike("roleName", name.trim(), MatchMode.ANYWHERE));
		}
		if (StringUtils.isNotBlank(packageId)) {
			// Package and process ids must match exactly. A blank value drops the filter instead
			// of matching rows where the column is null.
			criteria.add(Restrictions.eq("packageId", packageId));
		}
		if (StringUtils.isNotBlank(processDefId)) {
			criteria.add(Restrictions.eq("processDefId", processDefId));
		}
		// Ordering by id breaks ties between roles with the same name, such as one participant
		// name used in two processes.
		return criteria.addOrder(Order.asc("roleName")).addOrder(Order.asc("id")).list();
	}
}
