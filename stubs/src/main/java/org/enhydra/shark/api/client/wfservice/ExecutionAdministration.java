// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/**
 * Access to every process, activity and assignment. Objects got here act for the connected user,
 * if one connected. Look-ups of missing objects give null.
 */
public interface ExecutionAdministration {

	void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;

	void disconnect() throws BaseException;

	WfProcessMgrIterator get_iterator_processmgr() throws BaseException;

	/** NotConnected is declared for the callers; this engine needs no connection here. */
	WfProcess getProcess(String processId) throws BaseException, NotConnected;

	WfProcess getProcess(SharkTransaction t, String processId) throws BaseException;

	WfActivity getActivity(String processId, String activityId) throws BaseException;

	WfActivity getActivity(SharkTransaction t, String processId, String activityId) throws BaseException;

	WfAssignment getAssignment(String processId, String activityId, String username) throws BaseException;

	WfAssignment getAssignment(SharkTransaction t, String processId, String activityId, String username) throws BaseException;

	WfResource getResource(SharkTransaction t, String username) throws BaseException;

	/**
	 * Creates a new activity of the given definition in the open process, assigned to the given
	 * user (or, without one, to its performer). Returns the new activity Id.
	 */
	String startActivity(SharkTransaction t, String processId, String blockActivityId, String activityDefinitionId, String username)
			throws BaseException;

	/** Deletes a closed process with its activities, assignments and variables. */
	void deleteClosedProcess(String processId) throws BaseException;
}
