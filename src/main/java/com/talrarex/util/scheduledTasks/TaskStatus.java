package com.talrarex.util.scheduledTasks;

/**
 * State of one run of a task: its result once finished and whether it ended without an error.
 */
public class TaskStatus {

	public enum State {
		WAITING, RUNNING, FINISHED
	}

	private volatile State state = State.WAITING;
	private volatile boolean success;
	private volatile Object result;
	private volatile Throwable error;

	public State getState() {
		return state;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getError() {
		return error;
	}

	void running() {
		state = State.RUNNING;
	}

	void finished(Object result, Throwable error) {
		this.result = result;
		this.error = error;
		this.success = error == null;
		this.state = State.FINISHED;
	}
}
