/*
 * Runs read-only queries for positions on the current transaction's session. The plain criteria
 * methods execute the caller's DetachedCriteria as given. findByFilters joins the associations the
 * filters may name, then hands the criteria to CriteriaPages for a distinct count and a sorted
 * page read by id. findByUserName loads a user's positions and then initialises the requested
 * associations.
 */
package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class PositionFinderImpl implements PositionFinder {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public List<Position> findByCriteria(DetachedCriteria criteria) {
		// Null start and limit leave the query unpaged.
		return findByCriteria(criteria, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Position> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit) {
		Criteria executable = criteria.getExecutableCriteria(session());
		// start applies only above 0, and limit applies from 0 up, so a limit of 0 returns no
		// rows.
		CriteriaPages.page(executable, start, limit);
		return executable.list();
	}

	@Override
	public long count(DetachedCriteria criteria) {
		// countDistinct on id keeps rows repeated by collection joins from counting twice. The
		// projection stays on the caller's criteria after the call, and a null result counts as 0.
		criteria.setProjection(Projections.countDistinct("id"));
		Number count = (Number) criteria.getExecutableCriteria(session()).uniqueResult();
		return count == null ? 0 : count.longValue();
	}

	@Override
	public CountedResult<Position> findByFilters(GroupHibernateFilter filters, Pagination pagination) {
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
		// The aliases equal the property names, so filter paths such as roles.id or user.userName
		// resolve. The outer joins keep positions that have no higher position, unit, role or
		// user.
		dc.createAlias("higherPosition", "higherPosition", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("roles", "roles", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);
		// The roles join yields one row per role. CriteriaPages therefore counts distinct ids and
		// reads the page by id, which keeps positions from repeating or inflating the total.
		dc.add(filters.buildCriterion());
		return CriteriaPages.countedResult(session(), Position.class, dc, pagination.getSorter(), pagination.getStart(),
				pagination.getLimit());
	}

	@Override
	public List<Position> findByUserName(String userName, String... joins) {
		// Results are ordered by name, and a user with no positions gives an empty list.
		List<Position> positions = session().createQuery("select p from Position p where p.user.userName = :userName order by p.name",
				Position.class)
				.setParameter("userName", userName)
				.list();
		return CriteriaPages.initialize(positions, joins);
	}
}
