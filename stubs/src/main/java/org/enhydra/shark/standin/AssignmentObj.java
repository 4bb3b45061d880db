// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;

/**
 * The assignment of an activity to a user (a row of assignmentstable).
 */
public class AssignmentObj implements WfAssignmentInternal {

	private final String processId;
	private final String activityId;
	private final String username;

	public AssignmentObj(String processId, String activityId, String username) {
		this.processId = processId;
		this.activityId = activityId;
		this.username = username;
	}

	String username() {
		return username;
	}

	String activityId() {
		return activityId;
	}

	/** The activity, acting for the assigned user. */
	@Override
	public WfActivity activity() {
		return new ActivityObj(processId, activityId, username);
	}

	/**
	 * The transaction is ignored here and the activity is built from stored Ids, while Shark reads
	 * it within the given transaction.
	 */
	@Override
	public WfActivity activity(SharkTransaction t) {
		return activity();
	}

	@Override
	public WfResource assignee() {
		return new ResourceObj(username);
	}

	@Override
	public WfResource assignee(SharkTransaction t) {
		return assignee();
	}

	@Override
	public boolean get_accepted_status() throws BaseException {
		return get_accepted_status(null);
	}

	@Override
	public boolean get_accepted_status(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> {
			Object accepted = Engine.value(tx, "SELECT isaccepted FROM assignmentstable WHERE activityid = ? AND resourceid = ?", activityId,
					username);
			return accepted != null && ((Number) accepted).intValue() == 1;
		});
	}

	@Override
	public void delete(SharkTransaction t) throws BaseException {
		Engine.call(t, tx -> Engine.update(tx, "DELETE FROM assignmentstable WHERE activityid = ? AND resourceid = ?", activityId, username));
	}
}
