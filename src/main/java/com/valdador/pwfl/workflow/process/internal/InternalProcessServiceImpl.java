/*
 * Answers two questions using SQL on the engine's tables and the Shark admin API: which processes
 * descend from a given process, and whether a user may open an activity.
 * getProcessAndSubProcessIds follows the activity-requester link recursively. checkIfCanOpen reads
 * the activity's state first and only then asks the engine for the user's assignment, turning each
 * kind of refusal into its own exception.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class InternalProcessServiceImpl implements InternalProcessService {

	/**
	 * Starts from the given process and repeatedly adds every process whose requesting activity
	 * belongs to a process already found; UNION drops duplicates, so the recursion ends. Example:
	 * if activity A of P started Q, and activity B of Q started R, the query yields P, Q and R.
	 */
	private static final String SUBPROCESSES_SQL = "WITH RECURSIVE p(id) AS ("
			+ " SELECT id FROM processes WHERE id = ?"
			+ " UNION SELECT pr.id FROM processes pr JOIN activities a ON pr.activityrequesterid = a.id"
			+ " JOIN p ON a.processid = p.id)"
			+ " SELECT id FROM p";

	private static final String ACTIVITY_STATE_SQL = "SELECT s.keyvalue FROM activities a"
			+ " JOIN activitystates s ON s.objectid = a.state WHERE a.processid = ? AND a.id = ?";

	@Autowired
	private DataSource dataSource;

	@Override
	public Set<String> getProcessAndSubProcessIds(String processId) {
		Set<String> ids = new LinkedHashSet<>();
		// The given id is added first even when no such process exists; the set ignores its repeat
		// from the query.
		ids.add(processId);
		ids.addAll(new JdbcTemplate(dataSource).queryForList(SUBPROCESSES_SQL, String.class, processId));
		return ids;
	}

	@Override
	public WfAssignment checkIfCanOpen(SharkTransaction transaction, String username, String processId,
			String activityId) throws BaseException {
		// Only the first matching row is used; no row means the activity was not found.
		String state = new JdbcTemplate(dataSource)
				.queryForList(ACTIVITY_STATE_SQL, String.class, processId, activityId)
				.stream().findFirst().orElse(null);
		// A missing activity and a closed one are both reported as AlreadyAccepted, before any
		// engine call is made.
		if (state == null || state.startsWith("closed")) {
			throw new AlreadyAccepted();
		}
		// Suspension is checked before the assignment, so a suspended activity is reported as
		// suspended even when the user holds it.
		if (state.equals("open.not_running.suspended")) {
			throw new ActivitySuspended();
		}
		ExecutionAdministration administration = Shark.getInstance().getAdminInterface()
				.getExecutionAdministration();
		WfAssignment assignment = administration.getAssignment(transaction, processId, activityId, username);
		if (assignment == null) {
			// Someone else holds the running activity; an open one without the user's assignment is
			// not the user's to open.
			if (state.equals("open.running")) {
				throw new AlreadyAcceptingByAnotherUser();
			}
			// Reached for an open activity in any state other than running, such as not started,
			// where the user has no assignment.
			throw new AlreadyAccepted();
		}
		return assignment;
	}
}
