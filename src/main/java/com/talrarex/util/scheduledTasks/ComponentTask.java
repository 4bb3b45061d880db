/*
 * Runs a scheduled task whose work is done by a component found through the stored class name. The
 * constructor resolves that component once. Each run in innerExecute reads the component's
 * declaration, activates a ScheduledTaskContext, wakes threads waiting on started, and hands the
 * declaration to the evaluator. forceInnerCancel and getProgress reach the running task only
 * through taskContext, so they act on the context of the latest run.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskEvaluator;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskReader;
import com.valdador.pwfl.util.SpringContext;

import org.apache.log4j.Logger;

public class ComponentTask extends Task {

	private static Logger log = Logger.getLogger(ComponentTask.class);
	
	private ScheduledTask taskComponent;
	private ScheduledTaskContext taskContext;
	
	public ComponentTask(Long id) {
		super(id);
		
		ScheduledTasksTable taskParameters = ScheduledTasksTableDAO.getWithParameters(id);
		// The component comes from the stored row's class name, and its own cancelable flag
		// decides whether this task can be cancelled.
		this.taskComponent = ScheduledTasksUtils.getComponent(taskParameters.getClass_name());
		this.cancelable = this.taskComponent.isCancelable();
	}

	@Override
	protected Object innerExecute() {
		ScheduledTaskReader taskReader = SpringContext.getBean(ScheduledTaskReader.class);
		ScheduledTaskEvaluator evaluator = SpringContext.getBean(ScheduledTaskEvaluator.class);
		
		ScheduledTaskDeclaration taskDeclaration = taskReader.readScheduledTask(this.taskComponent, this.getId());
		// getPersistentTask() is only filled by Task.beforeExecute, so that method must have run
		// before this point.
		taskContext = ScheduledTaskContext.activate(new CancelationHandler(), 
				Logger.getLogger("ScheduledTask"), 
				this.getPersistentTask().toScheduledTaskInstanceInfo());
		
		this.mainLock.lock();
        try {
        	// Signalled only after taskContext is assigned, and while holding mainLock as a
        	// Condition requires.
        	this.started.signalAll();
        } finally {
        	this.mainLock.unlock();
        }
		
		Object result;
		try {
			log.debug("Calling scheduled task evaulator, task [" + taskComponent.getId() + "], table id [" + this.getId() + "]");
			result = evaluator.call(taskDeclaration);
			log.debug("Task returned: " + result);
		} finally {
			// Deactivated in finally so the context is cleared even when the evaluator throws.
			ScheduledTaskContext.deactivate();
		}
		return result;
	}

	@Override
	protected void forceInnerCancel() {
		try {
			log.debug("Canceling task [" + taskComponent.getId() + "], table id [" + this.getId() + "]");
			// Any failure here, such as taskContext still being null before the first run, is
			// logged rather than thrown.
			final CancelationHandler cancelationHandler = taskContext.getCancelationHandler();
			cancelationHandler.setCanceled();
		} catch (Exception ex) {
			log.error("Error while canceling scheduled task [" + taskComponent.getId() + "], table id [" + this.getId() + "]", ex);
		}
	}

	@Override
	public Double getProgress() {
		try {
			log.debug("Checking progress of task [" + taskComponent.getId() + "], table id [" + this.getId() + "]");
			Double progress = taskContext.getProgressHolder().getProgress();
			log.debug("Progress: " + progress);
			return progress;
		} catch (Exception ex) {
			log.error("Cannot get progress from task [" + taskComponent.getId() + "], table id [" + this.getId() + "]", ex);
			// Falls back to 0.0 when no progress can be read, for example before any run has
			// created a context.
			return 0.0;
		}
	}

}
