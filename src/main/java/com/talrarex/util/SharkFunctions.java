package com.talrarex.util;

import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short-hands for the workflow engine: definition look-ups, process, activity and assignment objects.
 */
public class SharkFunctions {

	private static final Logger log = LoggerFactory.getLogger(SharkFunctions.class);

	public static XpdlPackageManager getPackageManager() {
		return XpdlPackageManager.getInstance();
	}

	/** The process definition in the newest version of the package that defines it, or null. */
	public static WorkflowProcess getWorkflowProcessByDefId(String processDefinitionId) {
		Package pack = getPackageManager().getPackageByProcessDefinitionId(processDefinitionId);
		return pack == null ? null : pack.getWorkflowProcess(processDefinitionId);
	}

	/**
	 * The process definition in the newest version of the given package, or null. Without a
	 * package Id the package is looked up by the definition.
	 */
	public static WorkflowProcess getWorkflowProcessByDefId(String processDefinitionId, String packageId) {
		if (StringUtils.isBlank(packageId)) {
			return getWorkflowProcessByDefId(processDefinitionId);
		}
		Package pack = getPackageManager().getPackage(packageId);
		return pack == null ? null : pack.getWorkflowProcess(processDefinitionId);
	}

	/** The process definition that the running process runs on, or null. */
	public static WorkflowProcess getWorkflowProcessById(String processId) throws BaseException {
		Package pack = getPackageManager().getPackageByProcessId(processId);
		return pack == null ? null : pack.getWorkflowProcess(getProcessDefId(processId));
	}

	/** The definition Id of the process; an engine failure comes as IllegalStateException. */
	public static String getProcessDefId(String processId) {
		return getProcessDefId(null, processId);
	}

	public static String getProcessDefId(SharkTransaction transaction, String processId) {
		try {
			return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(transaction, processId);
		} catch (BaseException e) {
			throw new IllegalStateException("Cannot read the definition of process " + processId, e);
		}
	}

	/** The definition Id of the activity; an engine failure comes as IllegalStateException. */
	public static String getActivityDefId(String processId, String activityId) {
		return getActivityDefId(null, processId, activityId);
	}

	public static String getActivityDefId(SharkTransaction transaction, String processId, String activityId) {
		try {
			return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(transaction, processId, activityId);
		} catch (BaseException e) {
			throw new IllegalStateException("Cannot read the definition of activity " + activityId + " of process " + processId, e);
		}
	}

	/** An execution administration for work in the given transaction. */
	public static ExecutionAdministration getExecutionAdministration(SharkTransaction transaction) {
		return SharkUtils.getExecutionAdministration();
	}

	/** The process, or null. */
	public static WfProcess GetWfProcess(SharkTransaction transaction, ExecutionAdministration executionAdministration, String processId)
			throws BaseException {
		return executionAdministration.getProcess(transaction, processId);
	}

	/** The activity, or null. */
	public static WfActivity GetWfActivity(ExecutionAdministration executionAdministration, String processId, String activityId)
			throws BaseException {
		return executionAdministration.getActivity(processId, activityId);
	}

	/**
	 * The activity, or null. It is looked up through the execution administration (acting for its
	 * user), and in the given transaction when it was made there and is not visible outside yet.
	 */
	public static WfActivity GetWfActivity(SharkTransaction transaction, ExecutionAdministration executionAdministration, String processId,
			String activityId) throws BaseException {
		WfActivity activity = executionAdministration.getActivity(processId, activityId);
		if (activity == null && transaction != null) {
			activity = org.enhydra.shark.SharkUtilities.getActivity(transaction, processId, activityId);
		}
		return activity;
	}

	/** The user's assignment of the activity, or null. */
	public static WfAssignment GetWfAssignment(SharkTransaction transaction, ExecutionAdministration executionAdministration, String processId,
			String activityId, String username) throws BaseException {
		return executionAdministration.getAssignment(transaction, processId, activityId, username);
	}

	/**
	 * The assignments of the process's activities in the given states, by activity Id, in the order
	 * the activities were created. An activity without assignments that started sub-processes
	 * contributes the assignments of their activities instead.
	 */
	public static Map<String, WfAssignment[]> getWfAssignments(SharkTransaction transaction, String processId, String[] states)
			throws BaseException {
		Map<String, WfAssignment[]> assignments = new LinkedHashMap<>();
		WfProcess process = SharkUtils.getExecutionAdministration().getProcess(transaction, processId);
		if (process != null) {
			collectAssignments(process, states, assignments);
		}
		return assignments;
	}

	private static void collectAssignments(WfProcess process, String[] states, Map<String, WfAssignment[]> assignments) throws BaseException {
		for (String state : states) {
			WfActivityIterator activities = process.get_activities_in_state(state);
			WfActivity activity;
			while ((activity = activities.get_next_object()) != null) {
				List<WfAssignment> found = new ArrayList<>();
				WfAssignmentIterator iterator = activity.get_iterator_assignment();
				WfAssignment assignment;
				while ((assignment = iterator.get_next_object()) != null) {
					found.add(assignment);
				}
				if (!found.isEmpty()) {
					assignments.put(activity.key(), found.toArray(new WfAssignment[0]));
				} else {
					for (WfProcess subProcess : activity.get_sequence_performer(0)) {
						collectAssignments(subProcess, states, assignments);
					}
				}
			}
		}
	}

	/**
	 * The oldest other open activity of the process that is assigned to the user and not accepted
	 * by anyone else, or null. Non-blank package, process definition and activity definition Ids
	 * narrow the search.
	 */
	public static String getNextWfActivityIdForUser(String username, String packageId, String processDefinitionId, String activityDefinitionId,
			String processId, String activityId) throws BaseException {
		StringBuilder sql = new StringBuilder("SELECT a.id FROM assignmentstable ast JOIN activities a ON a.objectid = ast.activity"
				+ " JOIN processes p ON p.objectid = a.process JOIN processdefinitions d ON d.objectid = p.processdefinition"
				+ " WHERE ast.resourceid = ? AND a.processid = ? AND a.id <> ? AND a.state IN (1000001, 1000003)"
				+ " AND (a.resourceid IS NULL OR a.resourceid = ?)");
		List<Object> args = new ArrayList<>();
		args.add(username);
		args.add(processId);
		args.add(StringUtils.defaultString(activityId));
		args.add(username);
		if (StringUtils.isNotBlank(packageId)) {
			sql.append(" AND d.packageid = ?");
			args.add(packageId);
		}
		if (StringUtils.isNotBlank(processDefinitionId)) {
			sql.append(" AND d.processdefinitionid = ?");
			args.add(processDefinitionId);
		}
		if (StringUtils.isNotBlank(activityDefinitionId)) {
			sql.append(" AND a.activitydefinitionid = ?");
			args.add(activityDefinitionId);
		}
		sql.append(" ORDER BY a.activated, a.objectid LIMIT 1");
		return Engine.call(null, tx -> {
			List<String> ids = Engine.strings(tx, sql.toString(), args.toArray());
			return ids.isEmpty() ? null : ids.get(0);
		});
	}

	/** Releases the transaction; a failure is only logged. */
	public static void ClearSharkTransaction(SharkTransaction transaction) {
		if (transaction == null) {
			return;
		}
		try {
			transaction.release();
		} catch (Exception e) {
			log.error("Cannot release the engine transaction", e);
		}
	}
}
