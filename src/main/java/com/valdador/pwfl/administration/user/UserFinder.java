package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Read access to users. The joins name lazy associations ("groups", "positions") to fetch with the user.
 */
public interface UserFinder {

	// Any user of that name, active or not; null when there is none
	User findByUserName(String userName, String... joins);

	// With onlyActive, only an active user of that name
	User findByUserName(String userName, boolean onlyActive, String... joins);

	List<User> findByCriteria(DetachedCriteria criteria);

	List<User> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit);

	// With distinct, each user appears once even when the criteria join collections
	List<User> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit, boolean distinct);

	long count(DetachedCriteria criteria);

	List<User> getAll();

	// Names of the active users belonging to any of the groups
	List<String> findUserNamesByGroups(List<String> groupNames);

	List<User> findByGroup(String groupName);

	CountedResult<User> findByGroups(List<String> groupNames, Sorter sorter, Integer start, Integer limit);

	// Active users holding a position in the organizational unit with that symbol
	List<User> findByOU(String organizationalUnitSymbol);

	// Active users holding a position with any of the roles (package, process definition, participant id)
	List<User> findByRoles(List<RoleFilter> filters);

	// Users matching all filters (properties from UserPropertyFilter), with their groups and positions loaded
	CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, Integer start, Integer limit);
}
