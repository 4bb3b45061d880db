// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;

public interface WfProcessMgrIterator {

	/** The next managers; at most max of them, all for 0. */
	WfProcessMgr[] get_next_n_sequence(int max) throws BaseException;
}
