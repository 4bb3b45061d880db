// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public interface WfResourceInternal extends WfResource {

	/** This user's assignment for the activity, or null. */
	WfAssignmentInternal getAssignment(SharkTransaction t, String processId, String activityId) throws BaseException;
}
