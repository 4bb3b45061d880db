// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Creates engine objects directly, without the checks of the client interfaces.
 */
public interface ObjectFactory {

	/** Assigns the activity to the resource (not accepted). */
	WfAssignmentInternal createAssignment(SharkTransaction t, WfActivityInternal activity, WfResourceInternal resource) throws BaseException;

	WfResourceInternal createResource(SharkTransaction t, String username) throws BaseException;
}
