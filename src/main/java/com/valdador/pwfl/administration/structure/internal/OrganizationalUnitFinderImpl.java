/*
 * Reads organisational units in read-only transactions on the session bound to the current
 * transaction. Criteria searches run directly, and paged searches go through CriteriaPages. A
 * user's units are found through the positions that user holds. The sub-unit lookup starts from
 * that result and fetches one level of the tree per query.
 */
package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class OrganizationalUnitFinderImpl implements OrganizationalUnitFinder {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OrganizationalUnit> findByCriteria(DetachedCriteria criteria) {
		return criteria.getExecutableCriteria(session()).list();
	}

	@Override
	public CountedResult<OrganizationalUnit> getCountedResult(DetachedCriteria criteria, Sorter sorter, Integer start, Integer limit) {
		// CriteriaPages replaces the criteria's projection, so the caller should not run the same
		// criteria again as a list.
		return CriteriaPages.countedResult(session(), OrganizationalUnit.class, criteria, sorter, start, limit);
	}

	@Override
	public List<OrganizationalUnit> findByUserName(String userName, String... joins) {
		// The distinct keyword keeps a unit once when the user holds several positions in it. The
		// joins are loaded after the query, on each unit.
		List<OrganizationalUnit> units = session().createQuery(
				"select distinct ou from Position p join p.organizationalUnit ou where p.user.userName = :userName", OrganizationalUnit.class)
				.setParameter("userName", userName)
				.list();
		return CriteriaPages.initialize(units, joins);
	}

	@Override
	public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName) {
		Map<Long, OrganizationalUnit> units = new LinkedHashMap<>();
		List<OrganizationalUnit> level = findByUserName(userName);
		// Walks the tree down level by level; a unit already seen is not walked again.
		while (!level.isEmpty()) {
			List<Long> ids = new ArrayList<>();
			for (OrganizationalUnit unit : level) {
				// putIfAbsent returns null only for a unit not seen before, so only new ids go
				// into the next query. For example, with user units A and B where B is under A,
				// level one adds A and B. Level two finds B again as a child of A and skips it.
				if (units.putIfAbsent(unit.getId(), unit) == null) {
					ids.add(unit.getId());
				}
			}
			// A level can be non-empty while every unit in it was already seen. Stopping here
			// keeps an empty list out of the in clause.
			if (ids.isEmpty()) {
				break;
			}
			level = session().createQuery("select ou from OrganizationalUnit ou where ou.higherOrganizationalUnit.id in (:ids)",
					OrganizationalUnit.class)
					.setParameterList("ids", ids)
					.list();
		}
		// The user's own units come first, then their descendants in level order, each unit once.
		return new ArrayList<>(units.values());
	}

	@Override
	public List<OrganizationalUnit> findByName(String name) {
		// Every unit whose name equals the argument exactly is returned.
		return session().createQuery("select ou from OrganizationalUnit ou where ou.name = :name", OrganizationalUnit.class)
				.setParameter("name", name)
				.list();
	}
}
