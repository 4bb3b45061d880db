/*
 * Answers read-only group lookups in a read-only transaction: id and property lookups go through
 * UserGroupDao, while criteria queries and the full listing use the current session directly.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userGroupFinder")
@Provides(UserGroupFinder.class)
@Transactional(readOnly = true)
public class UserGroupFinderImpl implements UserGroupFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserGroupDao dao;

	@Override
	public UserGroup get(Long id, String... joins) {
		return dao.get(id, joins);
	}

	@Override
	public UserGroup findByName(String name) throws GroupNotFoundException {
		// No joins are requested, so the returned group's users stay lazy.
		UserGroup group = dao.findOneByProperty("name", name);
		if (group == null) {
			// A missing group becomes GroupNotFoundException carrying the requested name in its
			// message, so this method never returns null.
			throw new GroupNotFoundException("Grupa o nazwie: " + name + " nie istnieje");
		}
		return group;
	}

	@Override
	public UserGroup findOneByProperty(String property, Object value, String... joins) {
		return dao.findOneByProperty(property, value, joins);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<UserGroup> findByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<UserGroup> getAll() {
		// All groups, sorted by name ascending.
		return sessionFactory.getCurrentSession().createCriteria(UserGroup.class).addOrder(Order.asc("name")).list();
	}
}
