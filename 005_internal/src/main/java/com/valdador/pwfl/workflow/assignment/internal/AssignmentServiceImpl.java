/*
 * Moves workflow activity assignments in the Shark engine from one user to other users or to group
 * members, and records each handover. The public transfer methods all end in transferToUsers or
 * transferActivityToUsers. Each opens a Shark transaction and runs the private per-assignment
 * transfer for each assignment. That step resets the activity to NOT_STARTED, creates missing
 * assignments, saves a DelegatedActivity row per handover and adds each new user's substitutes. It
 * then drops the old user's assignment and calls the AssignmentHook. getAssignments finds the
 * candidate rows with native SQL whose filters and parameters follow the same blank checks.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(AssignmentService.class)
public class AssignmentServiceImpl implements AssignmentService {

	private final static Logger log = LoggerFactory
			.getLogger(AssignmentServiceImpl.class);

	@Autowired
	private QueryExecutor qu;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private ActivityService as;

	@Autowired
	private SubstitutionService ss;

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	@Autowired
	private HookRegistry hookRegistry;

	/**
	 * Read once, when the bean is created, and used to create both resources and assignments in
	 * the engine.
	 */
	private ObjectFactory sharkObjectFactory = SharkEngineManager.getInstance()
			.getObjectFactory();

	@Transactional
	public void transferAllToUser(String oldUser, String newUser) {
		// Null process and activity definition ids leave the query without its extra filters, so
		// every assignment held by oldUser is transferred.
		transferToUser(null, null, oldUser, newUser);
	}

	@Transactional
	public void transferAllToUsers(String oldUser, List<String> newUsers) {
		transferToUsers(null, null, oldUser, newUsers);
	}

	@Transactional
	public void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException {
		transferAllToGroups(oldUser, Arrays.asList(newGroup));
	}

	@Transactional
	public void transferAllToGroups(String oldUser, List<String> newGroups) throws GroupNotFoundException {
		transferToGroups(null, null, oldUser, newGroups);
	}

	@Transactional
	public void transferToGroup(String processDefId, String activityDefId,
			String oldUser, String newGroup) {
		transferToGroups(processDefId, activityDefId, oldUser,
				Arrays.asList(newGroup));
	}

	@Transactional
	public void transferToGroups(String processDefId, String activityDefId,
			String oldUser, List<String> newGroups) {
		// The returned list is changed on the next line, so it must be modifiable.
		List<String> users = userFinder.findUserNamesByGroups(newGroups);
		// If oldUser stayed among the new users, transfer would keep his assignment, since it
		// deletes it only when the new users exclude him. remove drops just the first occurrence
		// of the name. If the group holds only oldUser, the list ends up empty: no one is
		// assigned, the old assignment stays and the hook still gets an empty recipient set.
		users.remove(oldUser);
		transferToUsers(processDefId, activityDefId, oldUser, users);
	}

	@Transactional
	public void transferToUser(String processDefId, String activityDefId,
			String oldUser, String newUser) {
		transferToUsers(processDefId, activityDefId, oldUser, new ArrayList<String>(Arrays.asList(newUser)));
	}

	@Transactional
	@Override
	public void transferToUsers(final String processDefId, final String activityDefId,
			final String oldUser, final List<String> newUsers) {
		try {
			SharkTransactionTemplate tx = new SharkTransactionTemplate();
			// Assignments are read and transferred inside the same Shark transaction, each with
			// DEACTIVATION as the transfer type.
			tx.execute(new SharkTransactionCallbackWithoutResult() {
				public void doInSharkTransactionWithoutResult(
						SharkTransaction st, TransactionStatus status)
						throws Exception {
					List<Map<String, Object>> assignments = getAssignments(
							processDefId, activityDefId, oldUser);
					for (Map<String, Object> assignment : assignments) {
						transfer(processDefId, oldUser, newUsers, assignment,
								st, TransferType.DEACTIVATION);
					}
				}

			});
		} catch (Exception e) {
			// Any failure, whether from the query, a state change or a single assignment, ends in
			// one ServiceException that keeps the cause.
			throw new ServiceException("Nie udało się przepisać zadań", e);
		}
	}
	
	@Transactional
	public void transferActivityToUsers(final String processDefId, final String processId,
			final String activityId, final String oldUser,
			final List<String> newUsers, final TransferType transferType) {
		try {
			SharkTransactionTemplate tx = new SharkTransactionTemplate();
			tx.execute(new SharkTransactionCallbackWithoutResult() {
				public void doInSharkTransactionWithoutResult(
						SharkTransaction st, TransactionStatus status)
						throws Exception {
					// This is a minimal row in the shape getAssignments returns, holding only the
					// two keys transfer reads. It lets a single known activity take the same path
					// as query results.
					Map<String, Object> assignment = new HashMap<String, Object>();
					assignment.put("activityid", activityId);
					assignment.put("activityprocessid", processId);
					transfer(processDefId, oldUser, newUsers, assignment,
							st, transferType);
				}
			});
		} catch (Exception e) {
			// The message lists processId, activityId, the current user and the new users joined
			// by ", ".
			StringBuilder sb = new StringBuilder();
			sb.append("Nie udało się przepisać zadania. Parametry:\t")
			     .append(" processId:\t").append(processId)
			     .append(" activityId:\t").append(activityId)
			     .append(" aktualny użytkownik\t").append(oldUser)
			     .append(" nowy użytkownik\t").append(StringUtils.join(newUsers.toArray(), ", "));
			throw new ServiceException(sb.toString(), e);
		}
	}

	@SharkTransactional
	public void assignActivityToUser(String processId, String activityId,
			String userName) throws Exception {
		// This takes the current Shark transaction from the manager instead of opening one through
		// a template, as the transfer methods do.
		SharkTransaction st = sharkTransactionManager.getSharkTransaction();
		WfResourceInternal resource = getResource(st, userName);
		// The assignment is created only when the resource lacks one, so a repeated call adds
		// nothing. Unlike transfer, no state change, DelegatedActivity row or hook call happens
		// here.
		if (isNotAssigned(st, processId, activityId, resource)) {
			WfActivityInternal activity = SharkUtilities.getActivity(st,
					processId, activityId);
			log.debug("Przypisano zadanie: " + activityId + " do użytkownika: "
					+ userName);
			sharkObjectFactory.createAssignment(st, activity,
					resource);
		}
	}

	private void transfer(String processDefId, String oldUser,
			List<String> newUsers, Map<String, Object> assignment,
			SharkTransaction st, TransferType transferType) throws Exception {
		// A copy, so that the substitutes added below stay with this assignment.
		newUsers = new ArrayList<String>(newUsers);
		String activityId = assignment.get("activityid").toString();
		String processId = assignment.get("activityprocessid").toString();
		// This must run before the reset to NOT_STARTED below, since it records whether the
		// activity was suspended so that state can be restored.
		boolean wasSuspended = tryUnsuspendActivity(processId, activityId);
		WfActivityInternal activity = SharkUtilities.getActivity(st, processId,
				activityId);
		// Jeśli zadania nie da się przestawić w stan NOT_STARTED, nie jest
		// ono przekazywane.
		if (!as.changeStateIfPossible(processId, activityId,
				ActivityState.NOT_STARTED)) {
			// No assignment is made, nothing is recorded and the hook is not called for this
			// activity. A suspended one is suspended again.
			if (wasSuspended) {
				as.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED);
			}
			return ;
		}
		// Recipients start as the new users, and substitutes are added below. A set keeps each
		// name once.
		Set<String> emailNotificationsRecipients = new HashSet<String>();
		emailNotificationsRecipients.addAll(newUsers);

		Set<String> newSubstitutes = new HashSet<String>();
		for (String newUser : newUsers) {
			log.debug("Przekazywanie zadania: " + activityId
					+ " od użytkownika: " + oldUser + " do użytkownika: "
					+ newUser);
			// Example: with oldUser "a" and newUsers ["a","b"], both get an assignment if missing.
			// Only "b" gets a DelegatedActivity row, because no row is written when the names
			// match.
			transfer(processId, activityId, activity, oldUser, newUser, st, transferType);
			if (wasSuspended) {
				// A suspended activity is suspended again after each user's handover. If that
				// fails, the method returns at once and skips later users, substitutes, the
				// removal of the old assignment and the hook call.
				if (!as.changeStateIfPossible(processId, activityId,
						ActivityState.SUSPENDED)) {
					return ;
				}
			}
			// Substitutes are looked up per new user and per process definition. Each one is
			// recorded as a SUBSTITUTION handed over from that new user, not from oldUser.
			List<User> substituties = ss.getSubstituteUsersForProcessType(
					newUser, processDefId);
			for (User substitute : substituties) {
				log.debug("Przekazywanie również do zastępcy: "
						+ substitute.getUserName());
				transfer(processId, activityId, activity, newUser,
						substitute.getUserName(), st, TransferType.SUBSTITUTION);
				emailNotificationsRecipients.add(substitute.getUserName());
				newSubstitutes.add(substitute.getUserName());
			}
		}
		// This adds the substitutes to this assignment's copy of the list only.
		newUsers.addAll(newSubstitutes);
		// Example: newUsers ["b"] with no substitutes deletes a's assignment. An empty list, or
		// one that contains "a", keeps it.
		if (!newUsers.isEmpty() && !newUsers.contains(oldUser)) {
			deleteSharkAssigmentForUser(oldUser, processId, activityId, st);
		}
		// Called once per assignment, with every new user and substitute that received it.
		hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId,
				activityId, emailNotificationsRecipients);
	}

	/**
	 * If state of activity is Suspense, changes state to Open-Running and
	 * returns true;
	 * 
	 * @param processId
	 * @param activityId
	 * @return information, if activity was suspended
	 */
	private boolean tryUnsuspendActivity(String processId, String activityId) {
		Activity act = as.getActivity(processId, activityId);
		// The return value reports only the earlier state; whether the change to RUNNING succeeded
		// is not checked.
		if (act.getState() == ActivityState.SUSPENDED) {
			as.changeStateIfPossible(processId, activityId,
					ActivityState.RUNNING);
			return true;
		}
		return false;
	}

	private void deleteSharkAssigmentForUser(String userName, String processId,
			String activityId, SharkTransaction st) throws Exception {
		try {
			WfAssignmentInternal assigment = SharkUtilities.getAssignment(st,
					processId, activityId, userName);
			// A null lookup result means there is nothing to delete.
			if (assigment != null) {
				assigment.delete(st);
			}
		} catch (BaseException be) {
			// Only a BaseException whose cause is a NullPointerException is swallowed, which
			// counts as having nothing to delete. Any other is logged with its names and rethrown.
			if (be.getCause() != null
					&& be.getCause() instanceof NullPointerException) {
				// zachowanie przewidywane - wyjątek jest pomijany
			} else {
				log.error(
						"Błąd przy próbie usunięcia przypisania użytkownika [{}] do zadania [{}] z procesu [{}] : ",
						new Object[] { userName, activityId, processId, be });
				throw be;
			}
		}
	}

	private void transfer(String processId, String activityId,
			WfActivityInternal activity, String oldUser, String newUser,
			SharkTransaction st, TransferType transferType) throws Exception {
		// A new user with no Shark resource yet gets one created here, so the assignment below
		// always has a target.
		WfResourceInternal resource = getResource(st, newUser);
		if (isNotAssigned(st, processId, activityId, resource)) {
			sharkObjectFactory.createAssignment(st, activity,
					resource);
		}

		// StringUtils.equals is null-safe, and no delegation row is written when a user hands work
		// to himself.
		if (!StringUtils.equals(oldUser, newUser)) {
			addDelegatedActivity(activityId, oldUser, newUser, transferType);
		}
	}

	/**
	 * This returns an existing resource for the name or creates one, so callers never get null
	 * from it.
	 */
	private WfResourceInternal getResource(SharkTransaction st, String userName) throws BaseException {
		WfResourceInternal resource = SharkUtilities.getResource(st, userName);
		if (resource == null) {
			resource = sharkObjectFactory.createResource(st, userName);
		}
		return resource;
	}

	private boolean isNotAssigned(SharkTransaction st, String processId,
			String activityId, WfResourceInternal resource) throws Exception {
		WfAssignmentInternal assignment = null;
		try {
			// A NullPointerException from this lookup counts as no assignment, so one gets
			// created. Every other exception propagates.
			assignment = resource.getAssignment(st, processId, activityId);
			return assignment == null;
		} catch (NullPointerException npe) {
			// W przypadku "popsutych" assignmentów z nullu przyjmujemy,
			// że przypisania nie ma
			return true;
		}
	}

	private void addDelegatedActivity(String aid, String oldUser,
			String newUser, TransferType transferType) {
		DelegatedActivity da = new DelegatedActivity(aid, oldUser, newUser, transferType);
		// One row is saved per handover, holding the activity id, both user names and the transfer
		// type.
		qu.save(da);
	}

	@Transactional
	public List<Map<String, Object>> getAssignments(String processDefId,
			String activityDefId, String userName) {
		// The query text and the parameter binding depend on the same isNotBlank checks and must
		// stay in step. Each named parameter in the text needs a value, and no value may be bound
		// without its parameter. activityDefId is used only with a non-blank processDefId. With
		// processDefId blank and activityDefId "x", all of the user's assignments are returned.
		String query = buildQuery(processDefId, activityDefId, userName);
		log.trace(query);
		SQLQuery sql = qu.createSQLQuery(query);
		addScalars(sql);
		setParameters(sql, processDefId, activityDefId, userName);
		// Each row becomes a map keyed by the scalar aliases. transfer reads "activityid" and
		// "activityprocessid" from it.
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		return sql.list();
	}

	private void setParameters(SQLQuery sql, String processDefId,
			String activityDefId, String userName) {
		sql.setParameter("user", userName);
		if (StringUtils.isNotBlank(processDefId)) {
			sql.setParameter("processDefId", processDefId);
			if (StringUtils.isNotBlank(activityDefId)) {
				sql.setParameter("activityDefId", activityDefId);
			}
		}
	}

	private void addScalars(SQLQuery sql) {
		sql.addScalar("activity", StandardBasicTypes.LONG);
		sql.addScalar("activityid", StandardBasicTypes.STRING);
		sql.addScalar("activityprocessid", StandardBasicTypes.STRING);
		sql.addScalar("activityprocessdefname", StandardBasicTypes.STRING);
		sql.addScalar("isaccepted", StandardBasicTypes.INTEGER);
		// This must be the same database-dependent column name that buildQuery selects, or the
		// scalar would not match a result column.
		sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(),
				StandardBasicTypes.INTEGER);
	}

	private String buildQuery(String processDefId, String activityDefId,
			String userName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
		sb.append("ast.isaccepted,ast.");
		sb.append(NativeDatabase.getSharkObjectVersionColumnName());
		sb.append(" from assignmentstable ast ");
		// The joins to processes, processdefinitions and activities serve only the optional
		// definition filters; no columns from them are selected.
		sb.append("join processes p on p.id=ast.activityprocessid ");
		sb.append("join processdefinitions pd on pd."
				+ SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
		sb.append("join activities a on a." + SharkUtils.getSharkIdColumn()
				+ "=ast.activity ");
		// The :user parameter is always present, so setParameters binds it without a condition.
		sb.append("where ast.resourceid=:user ");
		if (StringUtils.isNotBlank(processDefId)) {
			sb.append(" and pd.processdefinitionid=:processDefId ");
			if (StringUtils.isNotBlank(activityDefId)) {
				sb.append(" and a.activitydefinitionid=:activityDefId ");
			}
		}
		return sb.toString();
	}

}
