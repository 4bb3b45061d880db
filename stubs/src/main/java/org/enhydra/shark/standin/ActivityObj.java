// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.internal.working.WfActivityInternal;

/**
 * An activity, read from table activities on every call. user is the user it was reached through;
 * change_state to open.running accepts the activity for that user.
 */
public class ActivityObj implements WfActivityInternal {

	private final String processId;
	private final String id;
	private final String user;

	public ActivityObj(String processId, String id, String user) {
		this.processId = processId;
		this.id = id;
		this.user = user;
	}

	@Override
	public String key() {
		return id;
	}

	@Override
	public String name() throws BaseException {
		return Engine.call(null, tx -> Engine.activity(tx, processId, id).name);
	}

	@Override
	public String state() throws BaseException {
		return state(null);
	}

	@Override
	public String state(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> Engine.stateName(Engine.activity(tx, processId, id).state));
	}

	@Override
	public void change_state(String state) throws BaseException {
		change_state(null, state);
	}

	@Override
	public void change_state(SharkTransaction t, String state) throws BaseException {
		Engine.call(t, tx -> {
			Engine.changeState(tx, Engine.activity(tx, processId, id), state, user);
			return null;
		});
	}

	@Override
	public void complete() throws BaseException {
		change_state(null, Engine.COMPLETED);
	}

	@Override
	public void suspend() throws BaseException {
		Engine.call(null, tx -> {
			Engine.suspend(tx, Engine.activity(tx, processId, id));
			return null;
		});
	}

	@Override
	public void resume() throws BaseException {
		Engine.call(null, tx -> {
			Engine.resume(tx, Engine.activity(tx, processId, id));
			return null;
		});
	}

	@Override
	public void abort(SharkTransaction t) throws BaseException {
		change_state(t, Engine.ABORTED);
	}

	@Override
	public WfProcess container() {
		return new ProcessObj(processId, user);
	}

	/**
	 * The transaction is ignored here, and the process object is built from its Id without reading
	 * the database, while Shark loads the container within the given transaction.
	 */
	@Override
	public WfProcess container(SharkTransaction t) {
		return container();
	}

	@Override
	public Map<String, Object> process_context() throws BaseException {
		return process_context(null);
	}

	@Override
	public Map<String, Object> process_context(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> Engine.context(tx, Engine.process(tx, processId)));
	}

	@Override
	public void set_process_context(SharkTransaction t, Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed {
		ProcessObj.setContext(t, processId, context);
	}

	@Override
	public void set_result(Map<String, ?> result) throws BaseException, InvalidData {
		try {
			ProcessObj.setContext(null, processId, result);
		} catch (UpdateNotAllowed e) {
			throw Engine.fail(e);
		}
	}

	@Override
	public UtcT last_state_time(SharkTransaction t) throws BaseException {
		return Engine.call(t, tx -> new UtcT(Engine.activity(tx, processId, id).lastStateTime, 0, (short) 0, (short) 0));
	}

	@Override
	public WfAssignmentIterator get_iterator_assignment() throws BaseException {
		return Engine.call(null, tx -> new Iterators.Assignments(
				Engine.strings(tx, "SELECT resourceid FROM assignmentstable WHERE activityid = ? ORDER BY objectid", id), processId, id));
	}

	@Override
	public WfProcess[] get_sequence_performer(int max) throws BaseException {
		return new Iterators.Processes(user, "activityrequesterid = ?", id).get_next_n_sequence(max);
	}
}
