/*
 * Answers read-only user queries over Hibernate: by name, by group, by organizational unit, by
 * role and by caller-supplied filters. Queries that join collections first select distinct user
 * ids in a subquery, and the outer criteria loads users whose objectId is in it, so counts and
 * pages are measured in users, not joined rows. findByGroups and findByFilters reuse one
 * DetachedCriteria in a fixed order: count first, then the order is added, then findByCriteria
 * fetches the page. Throughout, an active flag of null counts as active.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.internal.CriteriaPages;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.search.UserPropertyFilter;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a read-only transaction, which gives getCurrentSession a session to
 * return.
 */
@Service("userFinder")
@Provides(UserFinder.class)
@Transactional(readOnly = true)
public class UserFinderImpl implements UserFinder {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public User findByUserName(String userName, String... joins) {
		return findByUserName(userName, false, joins);
	}

	@Override
	public User findByUserName(String userName, boolean onlyActive, String... joins) {
		if (userName == null) {
			return null;
		}
		Criteria criteria = session().createCriteria(User.class).add(Restrictions.eq("userName", userName));
		if (onlyActive) {
			// A null active flag passes this test, so only users explicitly marked false are
			// excluded.
			criteria.add(Restrictions.or(Restrictions.isNull("active"), Restrictions.eq("active", true)));
		}
		// uniqueResult throws if several users share the name and returns null if none has it.
		User user = (User) criteria.uniqueResult();
		CriteriaPages.initialize(user, joins);
		return user;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<User> findByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(session()).list();
	}

	@Override
	public List<User> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit) {
		return findByCriteria(criteria, start, limit, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<User> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit, boolean distinct) {
		Criteria executable = criteria.getExecutableCriteria(session());
		if (distinct) {
			// DISTINCT_ROOT_ENTITY removes duplicate users in memory after the rows arrive, so
			// start and limit still count joined rows, not distinct users.
			executable.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		}
		if (start != null) {
			executable.setFirstResult(start);
		}
		if (limit != null) {
			executable.setMaxResults(limit);
		}
		return executable.list();
	}

	@Override
	public long count(DetachedCriteria criteria) {
		Criteria executable = criteria.getExecutableCriteria(session());
		// countDistinct on objectId counts each user once even when the criteria join collections:
		// 3 users spread over 5 joined rows give 3.
		executable.setProjection(Projections.countDistinct("objectId"));
		Number count = (Number) executable.uniqueResult();
		// the criteria may be reused for a list afterwards
		executable.setProjection(null);
		// getExecutableCriteria returns the detached criteria's own underlying Criteria, and
		// setProjection also switched its transformer to projection mode; restoring ROOT_ENTITY
		// makes a later list return User objects again instead of raw rows.
		executable.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
		// A null count is reported as 0.
		return count == null ? 0 : count.longValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<User> getAll() {
		return session().createCriteria(User.class).addOrder(Order.asc("userName")).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> findUserNamesByGroups(List<String> groupNames) {
		// A null or empty list returns an empty result without querying, so no empty list is ever
		// bound to in (:groupNames).
		if (groupNames == null || groupNames.isEmpty()) {
			return new ArrayList<>();
		}
		return session().createQuery("select distinct u.userName from User u join u.groups g"
				+ " where g.name in (:groupNames) and (u.active is null or u.active = true)")
				.setParameterList("groupNames", groupNames)
				.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<User> findByGroup(String groupName) {
		// This query has no active filter, so inactive members are returned too.
		return session().createQuery("select u from User u join u.groups g where g.name = :groupName order by u.userName")
				.setParameter("groupName", groupName)
				.list();
	}

	@Override
	public CountedResult<User> findByGroups(List<String> groupNames, Sorter sorter, Integer start, Integer limit) {
		// groupNames must not be null; a null list fails here with a NullPointerException.
		if (groupNames.isEmpty()) {
			return new CountedResult<>(0L, new ArrayList<User>());
		}
		// The joins stay inside this id subquery; the outer criteria over User has no joins, so a
		// user in two of the named groups is still counted and listed once.
		DetachedCriteria ids = DetachedCriteria.forClass(User.class, "gu")
				.createAlias("gu.groups", "g")
				.add(Restrictions.in("g.name", groupNames))
				.setProjection(Projections.distinct(Projections.property("gu.objectId")));
		DetachedCriteria criteria = DetachedCriteria.forClass(User.class).add(Property.forName("objectId").in(ids));
		// Counted before the order and the page are applied, so total covers all matches: with 42
		// members, start 20 and limit 10 give total 42 and a list of 10 users.
		long total = count(criteria);
		// The sorter's property is used as a User property path; a null sorter or blank property
		// leaves the order to the database.
		if (sorter != null && StringUtils.isNotBlank(sorter.getProperty())) {
			criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty())
					: Order.asc(sorter.getProperty()));
		}
		return new CountedResult<>(total, findByCriteria(criteria, start, limit));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<User> findByOU(String organizationalUnitSymbol) {
		return session().createQuery("select distinct u from User u join u.positions p join p.organizationalUnit ou"
				+ " where ou.symbol = :symbol and (u.active is null or u.active = true)")
				.setParameter("symbol", organizationalUnitSymbol)
				.list();
	}

	@Override
	public List<User> findByRoles(List<RoleFilter> filters) {
		// A null or empty list returns an empty result without querying.
		if (filters == null || filters.isEmpty()) {
			return new ArrayList<>();
		}
		Disjunction anyRole = Restrictions.disjunction();
		for (RoleFilter filter : filters) {
			// A null packageId or processDefId in a filter matches only roles whose column is
			// null, not roles with any value; a filter with package P, no process definition and
			// role R matches only role rows (P, null, R).
			anyRole.add(Restrictions.and(
					filter.getPackageId() == null ? Restrictions.isNull("r.packageId") : Restrictions.eq("r.packageId", filter.getPackageId()),
					filter.getProcessDefId() == null ? Restrictions.isNull("r.processDefId")
							: Restrictions.eq("r.processDefId", filter.getProcessDefId()),
					Restrictions.eq("r.roleId", filter.getRoleId())));
		}
		DetachedCriteria ids = DetachedCriteria.forClass(User.class, "ru")
				.createAlias("ru.positions", "p")
				.createAlias("p.roles", "r")
				.add(anyRole)
				.setProjection(Projections.distinct(Projections.property("ru.objectId")));
		// The outer criteria applies the active test and sorts by user name, so the subquery only
		// has to find ids.
		DetachedCriteria criteria = DetachedCriteria.forClass(User.class)
				.add(Property.forName("objectId").in(ids))
				.add(Restrictions.or(Restrictions.isNull("active"), Restrictions.eq("active", true)))
				.addOrder(Order.asc("userName"));
		return findByCriteria(criteria);
	}

	@Override
	public CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, Integer start, Integer limit) {
		// the filters run in a subquery over users joined with their groups and positions, so paging counts users
		DetachedCriteria ids = DetachedCriteria.forClass(User.class, UserPropertyFilter.USER_ALIAS);
		// Left outer joins keep users without groups or positions in the subquery, so filters that
		// do not touch those aliases still match them.
		ids.createAlias(UserPropertyFilter.USER_ALIAS + ".groups", UserPropertyFilter.GROUP_ALIAS, JoinType.LEFT_OUTER_JOIN);
		ids.createAlias(UserPropertyFilter.USER_ALIAS + ".positions", UserPropertyFilter.POSITION_ALIAS, JoinType.LEFT_OUTER_JOIN);
		ids.createAlias(UserPropertyFilter.POSITION_ALIAS + ".organizationalUnit", UserPropertyFilter.ORGANIZATIONAL_UNIT_ALIAS,
				JoinType.LEFT_OUTER_JOIN);
		ids.createAlias(UserPropertyFilter.POSITION_ALIAS + ".roles", UserPropertyFilter.ROLE_ALIAS, JoinType.LEFT_OUTER_JOIN);
		if (filters != null) {
			for (HibernateFilter filter : filters) {
				// Criteria.add combines criteria with AND, so a user id is kept only when all
				// filters hold for at least one joined row.
				ids.add(filter.buildCriterion());
			}
		}
		ids.setProjection(Projections.distinct(Projections.property(UserPropertyFilter.USER_ALIAS + ".objectId")));

		DetachedCriteria criteria = DetachedCriteria.forClass(User.class).add(Property.forName("objectId").in(ids));
		long total = count(criteria);
		// The sorter's property is an object whose getProperty() gives the User property path to
		// order by.
		if (sorter != null && sorter.getProperty() != null) {
			String property = sorter.getProperty().getProperty();
			criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(property) : Order.asc(property));
		}
		List<User> users = findByCriteria(criteria, start, limit);
		for (User user : users) {
			// Groups and positions of each user on the page are initialized here, inside the
			// read-only transaction, rather than left lazy for the caller.
			CriteriaPages.initialize(user, "groups", "positions");
		}
		return new CountedResult<>(total, users);
	}
}
