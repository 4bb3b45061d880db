// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * A process definition version (a row of processdefinitions), named packageId#version#processDefinitionId.
 */
public class ProcessMgrObj implements WfProcessMgr {

	private final String name;
	private final String user;

	public ProcessMgrObj(String name, String user) {
		this.name = name;
		this.user = user;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public WfProcessIterator get_iterator_process() {
		return new Iterators.Processes(user, "pdefname = ?", name);
	}

	@Override
	public WfProcess[] get_sequence_process(int max) throws BaseException {
		return get_iterator_process().get_next_n_sequence(max);
	}
}
