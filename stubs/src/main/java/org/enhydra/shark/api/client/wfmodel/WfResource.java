// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * A user as the engine knows it.
 */
public interface WfResource {

	String resource_key() throws BaseException;

	String resource_key(SharkTransaction t) throws BaseException;

	/** Whether the assignment is one of this user's current assignments. */
	boolean is_member_of_work_items(SharkTransaction t, WfAssignment assignment) throws BaseException;
}
