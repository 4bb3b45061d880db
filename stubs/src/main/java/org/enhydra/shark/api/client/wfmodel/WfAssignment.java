// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The assignment of an open activity to one user.
 */
public interface WfAssignment {

	WfActivity activity() throws BaseException;

	WfActivity activity(SharkTransaction t) throws BaseException;

	WfResource assignee() throws BaseException;

	WfResource assignee(SharkTransaction t) throws BaseException;

	/** Whether this user has accepted the activity. */
	boolean get_accepted_status() throws BaseException;

	boolean get_accepted_status(SharkTransaction t) throws BaseException;
}
