// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The manager of one process definition version, named packageId#version#processDefinitionId.
 */
public interface WfProcessMgr {

	String name() throws BaseException;

	WfProcessIterator get_iterator_process() throws BaseException;

	/** Its processes; at most max of them, all for 0. */
	WfProcess[] get_sequence_process(int max) throws BaseException;
}
