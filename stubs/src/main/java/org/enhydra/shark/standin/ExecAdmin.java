// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.WfProcessMgrIterator;
import org.enhydra.shark.xpdl.elements.Activity;

/**
 * Access to every process. Without connect() the objects act for no particular user.
 */
public class ExecAdmin implements ExecutionAdministration {

	private String user;

	@Override
	public void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
		UserConnection.checkUser(userId);
		this.user = userId;
	}

	@Override
	public void disconnect() throws BaseException {
		this.user = null;
	}

	@Override
	public WfProcessMgrIterator get_iterator_processmgr() throws BaseException {
		return Engine.call(null, tx -> {
			List<String> names = new ArrayList<>();
			for (Engine.DefRow def : Engine.definitions(tx)) {
				names.add(def.name);
			}
			return new Iterators.ProcessMgrs(names, user);
		});
	}

	@Override
	public WfProcess getProcess(String processId) throws BaseException {
		return getProcess(null, processId);
	}

	@Override
	public WfProcess getProcess(SharkTransaction t, String processId) throws BaseException {
		return Engine.call(t, tx -> Engine.findProcess(tx, processId) == null ? null : new ProcessObj(processId, user));
	}

	@Override
	public WfActivity getActivity(String processId, String activityId) throws BaseException {
		return getActivity(null, processId, activityId);
	}

	@Override
	public WfActivity getActivity(SharkTransaction t, String processId, String activityId) throws BaseException {
		return Engine.call(t, tx -> Engine.findActivity(tx, processId, activityId) == null ? null
				: new ActivityObj(processId, activityId, user));
	}

	@Override
	public WfAssignment getAssignment(String processId, String activityId, String username) throws BaseException {
		return getAssignment(null, processId, activityId, username);
	}

	@Override
	public WfAssignment getAssignment(SharkTransaction t, String processId, String activityId, String username) throws BaseException {
		return ResourceObj.assignment(t, processId, activityId, username);
	}

	@Override
	public WfResource getResource(SharkTransaction t, String username) {
		return new ResourceObj(username);
	}

	@Override
	public String startActivity(SharkTransaction t, String processId, String blockActivityId, String activityDefinitionId, String username)
			throws BaseException {
		return Engine.call(t, tx -> {
			Engine.ProcRow proc = Engine.process(tx, processId);
			if (!proc.isOpen()) {
				throw new BaseException("Process " + processId + " is closed");
			}
			Activity definition = Engine.workflowProcess(tx, proc).getActivity(activityDefinitionId);
			if (definition == null) {
				throw new BaseException("Process " + processId + " has no activity definition " + activityDefinitionId);
			}
			return Engine.createActivity(tx, proc, Engine.workflowProcess(tx, proc), definition, username).id;
		});
	}

	@Override
	public void deleteClosedProcess(String processId) throws BaseException {
		Engine.call(null, tx -> {
			if (Engine.process(tx, processId).isOpen()) {
				throw new BaseException("Process " + processId + " is open");
			}
			return Engine.update(tx, "DELETE FROM processes WHERE id = ?", processId);
		});
	}
}
