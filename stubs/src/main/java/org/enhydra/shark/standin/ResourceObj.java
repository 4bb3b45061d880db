// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;

/**
 * A user as a resource of the engine (a row of resourcestable).
 */
public class ResourceObj implements WfResourceInternal {

	private final String username;

	public ResourceObj(String username) {
		this.username = username;
	}

	@Override
	public String resource_key() {
		return username;
	}

	@Override
	public String resource_key(SharkTransaction t) {
		return username;
	}

	@Override
	public boolean is_member_of_work_items(SharkTransaction t, WfAssignment assignment) throws BaseException {
		if (!(assignment instanceof AssignmentObj) || !username.equals(((AssignmentObj) assignment).username())) {
			return false;
		}
		return Engine.call(t, tx -> Engine.value(tx, "SELECT objectid FROM assignmentstable WHERE activityid = ? AND resourceid = ?",
				((AssignmentObj) assignment).activityId(), username) != null);
	}

	@Override
	public WfAssignmentInternal getAssignment(SharkTransaction t, String processId, String activityId) throws BaseException {
		return assignment(t, processId, activityId, username);
	}

	/** The user's assignment for the activity, or null. */
	static AssignmentObj assignment(SharkTransaction t, String processId, String activityId, String username) throws BaseException {
		return Engine.call(t, tx -> Engine.value(tx, "SELECT objectid FROM assignmentstable WHERE activityprocessid = ? AND activityid = ?"
				+ " AND resourceid = ?", processId, activityId, username) == null ? null : new AssignmentObj(processId, activityId, username));
	}
}
