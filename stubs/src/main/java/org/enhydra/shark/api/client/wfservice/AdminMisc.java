// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Look-ups of definition data for running processes and activities.
 */
public interface AdminMisc {

	String getProcessDefinitionId(String processId) throws BaseException;

	String getProcessDefinitionId(SharkTransaction t, String processId) throws BaseException;

	String getActivityDefinitionId(String processId, String activityId) throws BaseException;

	String getActivityDefinitionId(SharkTransaction t, String processId, String activityId) throws BaseException;

	/** The process definition Id in a manager name packageId#version#processDefinitionId. */
	String getProcessMgrProcDefId(String processMgrName) throws BaseException;

	/** The extended attributes of the activity's definition, as {name, value} rows. */
	String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId) throws BaseException;

	/** When the activity was created, in milliseconds since 1970. */
	long getActivityCreatedTime(String processId, String activityId) throws BaseException;
}
