package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;

import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;

/**
 * Process operations used inside the workflow module.
 */
public interface InternalProcessService {

	/** The id of the process and the ids of all processes started from its activities, at any depth. */
	Set<String> getProcessAndSubProcessIds(String processId);

	/**
	 * The user's assignment of the activity, when the user may open it.
	 *
	 * @throws ActivitySuspended when the activity is suspended
	 * @throws AlreadyAccepted when the activity is closed, or the user has no assignment of it
	 * @throws AlreadyAcceptingByAnotherUser when another user has accepted the open activity
	 */
	WfAssignment checkIfCanOpen(SharkTransaction transaction, String username, String processId, String activityId)
			throws BaseException;
}
