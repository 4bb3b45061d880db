// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;

/**
 * A process, read from table processes on every call. user is the user it was reached through.
 */
public class ProcessObj implements WfProcess {

	private final String id;
	private final String user;

	public ProcessObj(String id, String user) {
		this.id = id;
		this.user = user;
	}

	@Override
	public String key() {
		return id;
	}

	@Override
	public String key(SharkTransaction t) {
		return id;
	}

	@Override
	public String name() throws BaseException {
		return name(null);
	}

	@Override
	public String name(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> Engine.process(tx, id).name);
	}

	@Override
	public String description() throws BaseException {
		return Engine.call(null, tx -> Engine.process(tx, id).description);
	}

	@Override
	public String state() throws BaseException {
		return state(null);
	}

	@Override
	public String state(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> Engine.stateName(Engine.process(tx, id).state));
	}

	@Override
	public WfProcessMgr manager() throws BaseException {
		return Engine.call(null, tx -> new ProcessMgrObj(Engine.process(tx, id).pdefName, user));
	}

	@Override
	public void start() throws BaseException {
		start(null);
	}

	@Override
	public void start(SharkTransaction t) throws BaseException {
		Engine.call(t, tx -> {
			Engine.startProcess(tx, Engine.process(tx, id));
			return null;
		});
	}

	@Override
	public void abort() throws BaseException {
		Engine.call(null, tx -> {
			Engine.abortProcess(tx, Engine.process(tx, id));
			return null;
		});
	}

	@Override
	public Map<String, Object> process_context() throws BaseException {
		return process_context(null);
	}

	@Override
	public Map<String, Object> process_context(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> Engine.context(tx, Engine.process(tx, id)));
	}

	@Override
	public void set_process_context(Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed {
		set_process_context(null, context);
	}

	@Override
	public void set_process_context(SharkTransaction t, Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed {
		setContext(t, id, context);
	}

	/** Sets variables of the process, keeping InvalidData and UpdateNotAllowed as they are. */
	static void setContext(SharkTransaction t, String processId, Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed {
		try {
			Engine.callRaw(t, tx -> {
				Engine.setContext(tx, Engine.process(tx, processId), context);
				return null;
			});
		} catch (InvalidData | UpdateNotAllowed e) {
			throw e;
		} catch (Exception e) {
			throw Engine.fail(e);
		}
	}

	@Override
	public WfActivityIterator get_activities_in_state(String state) throws BaseException {
		long stateId = Engine.activityState(state);
		return new Iterators.Activities(user, "processid = ? AND state = ?", id, stateId);
	}

	@Override
	public WfActivityIterator get_iterator_step() {
		return new Iterators.Activities(user, "processid = ?", id);
	}
}
