package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Read access to user groups. The joins name lazy associations ("users") to fetch with the group.
 */
public interface UserGroupFinder {

	UserGroup get(Long id, String... joins);

	// The group of that name; GroupNotFoundException when there is none
	UserGroup findByName(String name) throws GroupNotFoundException;

	// The group whose property has the value, or null
	UserGroup findOneByProperty(String property, Object value, String... joins);

	List<UserGroup> findByCriteria(DetachedCriteria criteria);

	List<UserGroup> getAll();
}
