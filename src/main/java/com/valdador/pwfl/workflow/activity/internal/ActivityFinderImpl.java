/*
 * Answers read-only activity searches with Hibernate criteria on ActivityEntity, run through the
 * injected ActivityDao. Per-process searches start from forProcess. Per-user searches either start
 * from assignedTo, which keeps open activities having an assignment row for the user, or filter
 * completed activities by performer. The paged searches share page(), which counts first, then
 * sorts by latest state change and reloads each hit through dao.get with the requested joins.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds activities in the engine's tables.
 */
@Primary
@Service("activityFinder")
@Transactional(readOnly = true)
public class ActivityFinderImpl implements ActivityFinder {

	/**
	 * Native SQL fragment: Hibernate puts the activity table alias in place of {alias} and binds
	 * the ? to the user name given in assignedTo.
	 */
	private static final String ASSIGNED_TO_USER = "{alias}.objectid IN (SELECT activity FROM assignmentstable WHERE resourceid = ?)";

	/** Processes whose type has the process setting allowMobile = false. */
	private static final String NOT_MOBILE = "{alias}.processid NOT IN (SELECT p.id FROM processes p"
			+ " JOIN processdefinitions d ON d.objectid = p.processdefinition"
			+ " JOIN pm_processdata pd ON pd.processtypename = d.processdefinitionid"
			+ " WHERE (pd.tasktypename IS NULL OR pd.tasktypename = '') AND pd.processfieldname = 'allowMobile'"
			+ " AND lower(pd.processfieldvalue) = 'false')";

	@Autowired
	private ActivityDao dao;

	@Override
	public List<Activity> findOpenedActivities(String processId) {
		DetachedCriteria dc = forProcess(processId)
				.add(Restrictions.in("state", ActivityServiceImpl.OPEN_STATES))
				.addOrder(Order.asc("activatedTime"));
		// Copied into a new list so the List<ActivityEntity> can be returned as List<Activity>.
		return new ArrayList<>(dao.<ActivityEntity>findByCriteria(dc));
	}

	@Override
	public Activity findLastActivity(String processId) {
		// Latest state change first; objectId breaks ties between activities changed in the same
		// millisecond.
		DetachedCriteria dc = forProcess(processId)
				.addOrder(Order.desc("lastStateTimeMillis"))
				.addOrder(Order.desc("objectId"));
		// Only the first row is fetched; an empty result gives null.
		List<ActivityEntity> found = dao.findByCriteria(dc, 0, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<Activity> findNextActivities(String processId, String activityId) {
		DetachedCriteria current = forProcess(processId).add(Restrictions.eq("activityId", activityId));
		List<ActivityEntity> found = dao.findByCriteria(current);
		// An unknown activity id yields an empty list rather than an error.
		if (found.isEmpty()) {
			return new ArrayList<>();
		}
		ActivityEntity activity = found.get(0);
		// An activity that is still open has no successors yet, so nothing is returned.
		if (ActivityState.isOpen(activity.getState())) {
			return new ArrayList<>();
		}
		// Successors are the other open activities of the process activated at or after the moment
		// the given one last changed state, e.g. completed at 5000 ms, an activity activated at
		// 5000 ms or later qualifies.
		DetachedCriteria dc = forProcess(processId)
				.add(Restrictions.ne("activityId", activityId))
				.add(Restrictions.ge("activatedTime", activity.getLastStateTimeMillis()))
				.add(Restrictions.in("state", ActivityServiceImpl.OPEN_STATES))
				.addOrder(Order.asc("activatedTime"));
		return new ArrayList<>(dao.<ActivityEntity>findByCriteria(dc));
	}

	@Override
	public CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit,
			String... joins) {
		DetachedCriteria dc = assignedTo(userName);
		return page(dc, start, limit, joins);
	}

	@Override
	public CountedResult<Activity> findMobileActivitiesForUser(String userName, Integer start, Integer limit) {
		// Same as the assigned list but drops processes whose type turns mobile off; process and
		// process definition are always joined here.
		DetachedCriteria dc = assignedTo(userName).add(Restrictions.sqlRestriction(NOT_MOBILE));
		return page(dc, start, limit, "process", "process.processDefinition");
	}

	@Override
	public CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit,
			String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class)
				.add(Restrictions.eq("performer", userName))
				.add(Restrictions.eq("state", ActivityState.COMPLETED));
		return page(dc, start, limit, joins);
	}

	private DetachedCriteria forProcess(String processId) {
		return DetachedCriteria.forClass(ActivityEntity.class).add(Restrictions.eq("processId", processId));
	}

	private DetachedCriteria assignedTo(String userName) {
		return DetachedCriteria.forClass(ActivityEntity.class)
				.add(Restrictions.in("state", ActivityServiceImpl.OPEN_STATES))
				.add(Restrictions.sqlRestriction(ASSIGNED_TO_USER, userName, StandardBasicTypes.STRING));
	}

	private CountedResult<Activity> page(DetachedCriteria dc, Integer start, Integer limit, String... joins) {
		// The total is taken before dc gets its orders, since the same criteria object is then
		// sorted and reused for the page query.
		long total = dao.countByCriteria(dc);
		dc.addOrder(Order.desc("lastStateTimeMillis")).addOrder(Order.desc("objectId"));
		// A null start or limit is passed to the dao as 0.
		List<ActivityEntity> data = dao.findByCriteria(dc, start == null ? 0 : start, limit == null ? 0 : limit);
		List<Activity> activities = new ArrayList<>();
		for (ActivityEntity activity : data) {
			// Each hit is loaded again by objectId so the caller's joins are fetched, one extra
			// load per row.
			activities.add(dao.get(activity.getObjectId(), joins));
		}
		return new CountedResult<>(total, activities);
	}
}
