/*
 * Serves the application's activity operations on two paths: reads query the engine's tables
 * through ActivityDao criteria, and changes of state or context go through the Shark WfActivity
 * returned by getWfActivity. Engine BaseExceptions are wrapped in the unchecked ServiceException.
 * After a suspend or resume the activity is reindexed through the optional ActivityIndexingService
 * unless the call is a group operation, and after an abort it is always reindexed. Per-user task
 * lists, counts and process definition id lists are delegated to UserActivitiesQueries, each call
 * fixing one OpenUserActivityState or ActivityStatusType as filter.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads activities from the engine's tables through Hibernate and changes them through the engine.
 */
@Primary
@Service("activityService")
@Transactional
public class ActivityServiceImpl implements ActivityService {

	private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

	/**
	 * The three states treated as open, also used by ActivityFinderImpl; Arrays.asList gives a
	 * fixed-size list, so it cannot be grown or shrunk.
	 */
	static final List<ActivityState> OPEN_STATES = Arrays.asList(ActivityState.RUNNING, ActivityState.NOT_STARTED,
			ActivityState.SUSPENDED);

	@Autowired
	protected ActivityDao dao;

	/**
	 * Optional: with no indexing bean in the context this stays null and index() does nothing.
	 */
	@Autowired(required = false)
	private ActivityIndexingService indexingService;

	@Autowired
	private UserActivitiesQueries userActivitiesQueries;

	@Override
	public Activity getActivity(String processId, String activityId, String... joins) {
		// Finds the row by process and activity id, then reloads the first match by objectId so
		// the requested joins are loaded; no match gives null.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class)
				.add(Restrictions.eq("processId", processId))
				.add(Restrictions.eq("activityId", activityId));
		List<ActivityEntity> found = dao.findByCriteria(dc);
		if (found.isEmpty()) {
			return null;
		}
		return dao.get(found.get(0).getObjectId(), joins);
	}

	@Override
	public Map<String, Object> getActivityContext(String processId, String activityId) {
		try {
			// The context is copied into a new HashMap, so changing the returned map does not
			// reach the engine; setActivityContext writes it back.
			return new HashMap<>(getWfActivity(processId, activityId).process_context());
		} catch (BaseException e) {
			throw new ServiceException("Cannot read the context of activity " + activityId, e);
		}
	}

	@Override
	public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
		try {
			// Unlike the reads, any exception here, not only BaseException, is wrapped in
			// ServiceException.
			getWfActivity(processId, activityId).set_process_context(null, context);
		} catch (Exception e) {
			throw new ServiceException("Cannot set the context of activity " + activityId, e);
		}
	}

	@Override
	public void openActivity(String userName, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		try {
			// Checks go in a fixed order: completed, then suspended, then not assigned; each
			// throws its own checked exception before anything is changed.
			WfActivity activity = getWfActivity(processId, activityId);
			ActivityState state = ActivityState.getState(activity.state());
			if (!ActivityState.isOpen(state)) {
				throw new ActivityAlreadyCompletedException("Activity " + activityId + " is completed");
			}
			if (state == ActivityState.SUSPENDED) {
				throw new ActivityIsSuspendedException("Activity " + activityId + " is suspended");
			}
			// The engine returns null here when the user has no assignment for this activity.
			WfAssignment assignment = SharkUtils.getExecutionAdministration().getAssignment(processId, activityId, userName);
			if (assignment == null) {
				throw new UserIsNotAssignedToActivityException("User " + userName + " is not assigned to activity " + activityId);
			}
			// An assignment not yet accepted moves its activity to the running state; an accepted
			// one leaves the activity as it is.
			if (!assignment.get_accepted_status()) {
				assignment.activity().change_state(ActivityState.RUNNING.getStateText());
			}
		} catch (BaseException e) {
			throw new ServiceException("Cannot open activity " + activityId, e);
		}
	}

	@Override
	public List<Activity> getOpenActivitiesForProcess(String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class)
				.add(Restrictions.eq("processId", processId))
				.add(Restrictions.in("state", OPEN_STATES))
				.addOrder(Order.asc("activatedTime"));
		// One extra load per activity so the process and its definition come joined; the order
		// stays by activation time.
		return dao.<ActivityEntity>findByCriteria(dc).stream()
				.map(found -> (Activity) dao.get(found.getObjectId(), "process", "process.processDefinition"))
				.collect(Collectors.toList());
	}

	@Override
	public void suspendActivity(String activityId, String processId, boolean groupOperation)
			throws ActivityAlreadyCompletedException {
		try {
			WfActivity activity = getWfActivity(processId, activityId);
			ActivityState state = ActivityState.getState(activity.state());
			if (!ActivityState.isOpen(state)) {
				throw new ActivityAlreadyCompletedException("Activity " + activityId + " is completed");
			}
			// Suspending an already suspended activity makes no engine call, yet the reindex below
			// still runs.
			if (state != ActivityState.SUSPENDED) {
				activity.suspend();
			}
		} catch (BaseException e) {
			throw new ServiceException("Cannot suspend activity " + activityId, e);
		}
		// Reached only when the engine call succeeded, since every failure above throws; group
		// operations skip the reindex.
		if (!groupOperation) {
			index(processId, activityId);
		}
	}

	@Override
	public void resumeActivity(String activityId, String processId, boolean groupOperation)
			throws ActivityIsNotSuspendedException {
		try {
			WfActivity activity = getWfActivity(processId, activityId);
			// Only a suspended activity can be resumed; any other state, open or closed, throws
			// ActivityIsNotSuspendedException.
			if (ActivityState.getState(activity.state()) != ActivityState.SUSPENDED) {
				throw new ActivityIsNotSuspendedException("Activity " + activityId + " is not suspended");
			}
			activity.resume();
		} catch (BaseException e) {
			throw new ServiceException("Cannot resume activity " + activityId, e);
		}
		if (!groupOperation) {
			index(processId, activityId);
		}
	}

	@Override
	public void abort(String processId, String activityId) {
		try {
			// Unlike suspend and resume there is no group flag, so every successful abort is
			// followed by a reindex.
			getWfActivity(processId, activityId).abort(null);
		} catch (BaseException e) {
			throw new ServiceException("Cannot abort activity " + activityId, e);
		}
		index(processId, activityId);
	}

	@Override
	public boolean changeStateIfPossible(String processId, String activityId, ActivityState state) {
		try {
			WfActivity activity = getWfActivity(processId, activityId);
			// The engine's state text is compared first; when it already matches nothing is
			// changed and true is still returned.
			if (!state.getStateText().equals(activity.state())) {
				activity.change_state(state.getStateText());
			}
			return true;
		} catch (Exception e) {
			log.warn("Activity {} cannot go into state {}: {}", activityId, state, e.getMessage());
			return false;
		}
	}

	@Override
	public List<String> getAssignments(String processId, String activityId) {
		List<String> logins = new ArrayList<>();
		try {
			WfAssignmentIterator iterator = getWfActivity(processId, activityId).get_iterator_assignment();
			// The engine iterator returns null after the last assignment, which ends the loop.
			for (WfAssignment assignment = iterator.get_next_object(); assignment != null; assignment = iterator
					.get_next_object()) {
				// Assignments without an assignee are skipped; the list holds resource keys in the
				// order the engine returns them.
				if (assignment.assignee() != null) {
					logins.add(assignment.assignee().resource_key());
				}
			}
		} catch (BaseException e) {
			throw new ServiceException("Cannot read the assignments of activity " + activityId, e);
		}
		return logins;
	}

	@Override
	public List<DelegatedActivity> getActivityDelegations(String activityId, String userName) {
		// DelegatedActivity rows are queried through the same dao's criteria, filtered by activity
		// and delegated user, lowest id first.
		DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class)
				.add(Restrictions.eq("activityId", activityId))
				.add(Restrictions.eq("delegatedUser", userName))
				.addOrder(Order.asc("id"));
		return dao.<DelegatedActivity>findByCriteria(dc).stream().collect(Collectors.toList());
	}

	protected WfActivity getWfActivity(String processId, String activityId) throws BaseException {
		// The engine returns null for an unknown process and activity pair, turned here into a
		// ServiceException; protected, so a subclass can override the lookup.
		WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
		if (activity == null) {
			throw new ServiceException("Activity " + activityId + " of process " + processId + " does not exist");
		}
		return activity;
	}

	private void index(String processId, String activityId) {
		if (indexingService != null) {
			// refresh is always passed as true.
			indexingService.indexSync(processId, activityId, true);
		}
	}

	@Override
	public CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		// The open, new, running, waiting-to-start, in-substitution and exceeded-deadline groups
		// below each pass one OpenUserActivityState to the same three queries: open for a page,
		// countOpen for the total and openProcessDefIds for the process definition ids.
		return userActivitiesQueries.open(OpenUserActivityState.OPEN, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countOpenActivitiesAssignedToUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countOpen(OpenUserActivityState.OPEN, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName) {
		return userActivitiesQueries.openProcessDefIds(OpenUserActivityState.OPEN, userName);
	}

	@Override
	public CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		return userActivitiesQueries.open(OpenUserActivityState.NEW, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countNewActivitiesAssignedToUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countOpen(OpenUserActivityState.NEW, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName) {
		return userActivitiesQueries.openProcessDefIds(OpenUserActivityState.NEW, userName);
	}

	@Override
	public CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		return userActivitiesQueries.open(OpenUserActivityState.RUNNING, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countRunningActivitiesAssignedToUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countOpen(OpenUserActivityState.RUNNING, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName) {
		return userActivitiesQueries.openProcessDefIds(OpenUserActivityState.RUNNING, userName);
	}

	@Override
	public CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		return userActivitiesQueries.open(OpenUserActivityState.WAITING_TO_START, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countOpen(OpenUserActivityState.WAITING_TO_START, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName) {
		return userActivitiesQueries.openProcessDefIds(OpenUserActivityState.WAITING_TO_START, userName);
	}

	@Override
	public CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		return userActivitiesQueries.open(OpenUserActivityState.IN_SUBSTITUTION, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countOpen(OpenUserActivityState.IN_SUBSTITUTION, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName) {
		return userActivitiesQueries.openProcessDefIds(OpenUserActivityState.IN_SUBSTITUTION, userName);
	}

	@Override
	public CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		return userActivitiesQueries.open(OpenUserActivityState.EXCEEDED_DEADLINE, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countOpen(OpenUserActivityState.EXCEEDED_DEADLINE, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName) {
		return userActivitiesQueries.openProcessDefIds(OpenUserActivityState.EXCEEDED_DEADLINE, userName);
	}

	@Override
	public CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		// Passes null as the status type, where the failed, successful and processing variants
		// below pass an ActivityStatusType to the same three finished queries.
		return userActivitiesQueries.finished(null, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countAllFinishedActivitiesForUser(String userName, List<String> processDefIds) {
		// Count counterpart of the list above, with the same null status type and process
		// definition filter.
		return userActivitiesQueries.countFinished(null, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForAllFinishedActivities(String userName) {
		return userActivitiesQueries.finishedProcessDefIds(null, userName);
	}

	@Override
	public CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		// FAILED as status type; page, sort and process definition filter are handled as for the
		// other lists.
		return userActivitiesQueries.finished(ActivityStatusType.FAILED, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countFailedFinishedActivitiesForUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countFinished(ActivityStatusType.FAILED, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForFailedFinishedActivities(String userName) {
		return userActivitiesQueries.finishedProcessDefIds(ActivityStatusType.FAILED, userName);
	}

	@Override
	public CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		// SUCCESSFUL as status type, same delegation pattern as the failed group.
		return userActivitiesQueries.finished(ActivityStatusType.SUCCESSFUL, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countFinished(ActivityStatusType.SUCCESSFUL, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName) {
		return userActivitiesQueries.finishedProcessDefIds(ActivityStatusType.SUCCESSFUL, userName);
	}

	@Override
	public CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
		// PROCESSING as status type, same delegation pattern as the failed group.
		return userActivitiesQueries.finished(ActivityStatusType.PROCESSING, userName, processDefIds, start, limit, sortBy, sortDirection);
	}

	@Override
	public Long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefIds) {
		return userActivitiesQueries.countFinished(ActivityStatusType.PROCESSING, userName, processDefIds);
	}

	@Override
	public List<String> getProcessDefIdsForProcessingFinishedActivities(String userName) {
		return userActivitiesQueries.finishedProcessDefIds(ActivityStatusType.PROCESSING, userName);
	}
}
