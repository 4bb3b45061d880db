// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * A process instance. The methods without a transaction argument run in their own transaction.
 */
public interface WfProcess {

	String key() throws BaseException;

	String key(SharkTransaction t) throws BaseException;

	String name() throws BaseException;

	String name(SharkTransaction t) throws BaseException;

	String description() throws BaseException;

	/** One of open.running, open.not_running.not_started, open.not_running.suspended, closed.completed, closed.terminated, closed.aborted. */
	String state() throws BaseException;

	String state(SharkTransaction t) throws BaseException;

	WfProcessMgr manager() throws BaseException;

	void start() throws BaseException;

	void start(SharkTransaction t) throws BaseException;

	void abort() throws BaseException;

	/** The process variables by Id. */
	Map<String, Object> process_context() throws BaseException;

	Map<String, Object> process_context(SharkTransaction t) throws BaseException;

	/** Sets the given variables; the others keep their values. */
	void set_process_context(Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed;

	void set_process_context(SharkTransaction t, Map<String, ?> context) throws BaseException, InvalidData, UpdateNotAllowed;

	WfActivityIterator get_activities_in_state(String state) throws BaseException;

	/** Every activity the process has had. */
	WfActivityIterator get_iterator_step() throws BaseException;
}
