package com.valdador.pwfl.administration.scheduledtask.context;

import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInstanceInfo;

import org.apache.log4j.Logger;

/**
 * What a running scheduled-task component can use: its cancel flag, its progress, its log and the stored task.
 * It is bound to the thread of the run between {@link #activate} and {@link #deactivate()}.
 */
public class ScheduledTaskContext {

	private static final ThreadLocal<ScheduledTaskContext> CURRENT = new ThreadLocal<>();

	private final CancelationHandler cancelationHandler;
	private final ProgressHolder progressHolder = new ProgressHolder();
	private final Logger logger;
	private final ScheduledTaskInstanceInfo instanceInfo;

	private ScheduledTaskContext(CancelationHandler cancelationHandler, Logger logger,
			ScheduledTaskInstanceInfo instanceInfo) {
		this.cancelationHandler = cancelationHandler;
		this.logger = logger;
		this.instanceInfo = instanceInfo;
	}

	public static ScheduledTaskContext activate(CancelationHandler cancelationHandler, Logger logger,
			ScheduledTaskInstanceInfo instanceInfo) {
		ScheduledTaskContext context = new ScheduledTaskContext(cancelationHandler, logger, instanceInfo);
		CURRENT.set(context);
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	/**
	 * The context of the task that runs on this thread; null outside a run.
	 */
	public static ScheduledTaskContext get() {
		return CURRENT.get();
	}

	public CancelationHandler getCancelationHandler() {
		return cancelationHandler;
	}

	public ProgressHolder getProgressHolder() {
		return progressHolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public ScheduledTaskInstanceInfo getInstanceInfo() {
		return instanceInfo;
	}
}
