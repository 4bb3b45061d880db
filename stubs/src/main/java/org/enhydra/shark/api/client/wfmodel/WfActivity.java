// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * An activity instance. Its context is the context of its process.
 */
public interface WfActivity {

	String key() throws BaseException;

	String name() throws BaseException;

	String state() throws BaseException;

	String state(SharkTransaction t) throws BaseException;

	/**
	 * Moves the activity to the given state. open.running accepts it for the user it was reached
	 * through, open.not_running.not_started gives it back, closed.completed completes it.
	 */
	void change_state(String state) throws BaseException;

	void change_state(SharkTransaction t, String state) throws BaseException;

	/** Completes the activity and moves its process along the transitions. */
	void complete() throws BaseException;

	void suspend() throws BaseException;

	void resume() throws BaseException;

	void abort(SharkTransaction t) throws BaseException;

	WfProcess container() throws BaseException;

	WfProcess container(SharkTransaction t) throws BaseException;

	Map<String, Object> process_context() throws BaseException;

	Map<String, Object> process_context(SharkTransaction t) throws BaseException;

	void set_process_context(SharkTransaction t, Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed;

	/** Writes the given variables to the process. */
	void set_result(Map<String, ?> result) throws BaseException, InvalidData;

	UtcT last_state_time(SharkTransaction t) throws BaseException;

	WfAssignmentIterator get_iterator_assignment() throws BaseException;

	/** The sub-processes a SubFlow activity started; at most max of them, all for 0. */
	WfProcess[] get_sequence_performer(int max) throws BaseException;
}
