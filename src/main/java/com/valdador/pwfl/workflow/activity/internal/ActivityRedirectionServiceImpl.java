/*
 * Stores and queries ActivityRedirection records in the current Hibernate session inside Spring
 * transactions, with the reads marked read-only. Redirections are found by source user, by target
 * user or group, or by source user together with a process and activity definition.
 * deleteRedirectionsForUser removes every redirection whose source is the given user.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ActivityRedirectionServiceImpl implements ActivityRedirectionService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public void createActivityRedirection(ActivityRedirection redirection) {
		session().save(redirection);
	}

	@Override
	public void updateActivityRedirection(ActivityRedirection redirection) {
		// merge copies the state of the given redirection onto the persistent instance; the
		// argument itself does not become attached to the session.
		session().merge(redirection);
	}

	@Override
	public void deleteActivityRedirection(ActivityRedirection redirection) {
		// Deletes the stored instance loaded by id; a redirection with no id, or one no longer
		// stored, is ignored without error.
		ActivityRedirection stored = redirection.getId() == null ? null : session().get(ActivityRedirection.class, redirection.getId());
		if (stored != null) {
			session().delete(stored);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<ActivityRedirection> getRedirections(String userName) {
		return session().createQuery("select r from ActivityRedirection r where r.sourceUser.userName = :userName", ActivityRedirection.class)
				.setParameter("userName", userName)
				.list();
	}

	@Override
	@Transactional(readOnly = true)
	public List<ActivityRedirection> getRedirectionsTo(String userName) {
		// distinct keeps each redirection once even if the join to its target users yields several
		// matching rows.
		return session().createQuery("select distinct r from ActivityRedirection r join r.targetUsers u where u.userName = :userName",
				ActivityRedirection.class)
				.setParameter("userName", userName)
				.list();
	}

	@Override
	@Transactional(readOnly = true)
	public List<ActivityRedirection> getRedirectionsToGroup(String groupName) {
		// Same as for target users, joined over target groups by group name.
		return session().createQuery("select distinct r from ActivityRedirection r join r.targetGroups g where g.name = :groupName",
				ActivityRedirection.class)
				.setParameter("groupName", groupName)
				.list();
	}

	@Override
	@Transactional(readOnly = true)
	public List<ActivityRedirection> getUserRedirectionsToActivity(String userName, String processDefId, String activityDefId) {
		return session().createQuery("select r from ActivityRedirection r where r.sourceUser.userName = :userName"
				+ " and r.processDefId = :processDefId and r.activityDefId = :activityDefId", ActivityRedirection.class)
				.setParameter("userName", userName)
				.setParameter("processDefId", processDefId)
				.setParameter("activityDefId", activityDefId)
				.list();
	}

	@Override
	public void deleteRedirectionsForUser(String userName) {
		// getRedirections is called on this instance, not through the Spring proxy, so with
		// proxy-based transactions its read-only setting does not replace this method's read-write
		// transaction.
		getRedirections(userName).forEach(session()::delete);
	}
}
