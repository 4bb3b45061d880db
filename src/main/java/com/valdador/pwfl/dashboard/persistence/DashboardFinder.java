/*
 * Read-only Hibernate queries that list user dashboards ordered by name: those a user owns, those
 * others share to the user, both together, or those open to a group. Each public method builds an
 * HQL string and binds one id through the shared find. find wraps the list in a CountedResult
 * whose count is the list size.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries of user dashboards by owner and shares, by name.
 */
@Repository
@Transactional(readOnly = true)
public class DashboardFinder {

	/**
	 * HQL condition that is true when dashboard d has an everyone share, a share to the :user id,
	 * or a share to any group that user belongs to. Any query using it must bind :user.
	 */
	private static final String SHARED_TO_USER = "(exists (select e.id from EveryoneShare e where e.dashboard = d)"
			+ " or exists (select us.id from UserShare us where us.dashboard = d and us.user.objectId = :user)"
			+ " or exists (select gs.id from GroupShare gs where gs.dashboard = d and gs.group.objectId in"
			+ " (select g.objectId from User u join u.groups g where u.objectId = :user)))";

	@Autowired
	private SessionFactory sessionFactory;

	public CountedResult<UserDashboard> findCreatedBy(User user) {
		return find("from UserDashboard d where d.owner.objectId = :user order by d.name", user.getObjectId());
	}

	public CountedResult<UserDashboard> findSharedTo(User user) {
		// The owner test keeps a user's own dashboards out, even when they are also shared to that
		// user.
		return find("from UserDashboard d where d.owner.objectId <> :user and " + SHARED_TO_USER + " order by d.name",
				user.getObjectId());
	}

	public CountedResult<UserDashboard> findAvailableTo(User user) {
		return find("from UserDashboard d where d.owner.objectId = :user or " + SHARED_TO_USER + " order by d.name",
				user.getObjectId());
	}

	public CountedResult<UserDashboard> findAvailableTo(UserGroup group) {
		// Only everyone shares and shares to this exact group id count here; user shares do not.
		return find("from UserDashboard d where exists (select e.id from EveryoneShare e where e.dashboard = d)"
				+ " or exists (select gs.id from GroupShare gs where gs.dashboard = d and gs.group.objectId = :group) order by d.name",
				"group", group.getObjectId());
	}

	private CountedResult<UserDashboard> find(String hql, Long userId) {
		return find(hql, "user", userId);
	}

	private CountedResult<UserDashboard> find(String hql, String parameter, Long id) {
		List<UserDashboard> dashboards = sessionFactory.getCurrentSession().createQuery(hql, UserDashboard.class)
				.setParameter(parameter, id)
				.list();
		// The count is the size of the whole list, because no paging is applied.
		return new CountedResult<>(dashboards.size(), dashboards);
	}
}
