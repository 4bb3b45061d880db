/*
 * Wraps each run of a stored scheduled task with database bookkeeping. beforeExecute loads the row
 * by id and marks it as processing with a last-run time. When history saving is on, it also stores
 * a history row and puts its keys into the log4j MDC. afterExecute undoes these steps, records the
 * outcome and writes an audit entry. The row and history exist only between those two calls, so
 * the getters that read persistentTask need beforeExecute to have run.
 */
package com.talrarex.util.scheduledTasks;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.logging.TaskMDCBasedAppender;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;

import org.apache.log4j.MDC;

public class Task extends AbstractTask {

	private final Long id;

	private ScheduledTasksTable persistentTask;
	private ScheduledTaskHistory history;
	
	public Task(Long id) {
		super();
		this.id = id;
	}
	
	@Override
	protected void beforeExecute() {
		this.persistentTask = ScheduledTasksTableDAO.getWithParameters(this.id);
		this.history = new ScheduledTaskHistory();
		
		Date actualDate = new Date();
		
		persistentTask.setIs_processing(true);
		persistentTask.setLast_run(actualDate);
		ScheduledTasksTableDAO.updateStatus(persistentTask);
		
		// A null saveHistory counts as off.
		if(persistentTask.getSaveHistory() != null && persistentTask.getSaveHistory()){
			history.setTask(persistentTask);
			history.setStartDate(actualDate);
			ScheduledTaskHistoryDAO.save(history);
			
			// Set after the save so the history id is read from the saved row; afterExecute
			// removes these keys again.
			MDC.put("taskStart", history.getStartDate());
			MDC.put("historyId", history.getId());
			MDC.put("taskId", persistentTask.getId());
		}
	}

	@Override
	protected void afterExecute(Object result, Throwable error) {
		Date actualDate = new Date();
		try {
			persistentTask.setIs_processing(false);
			ScheduledTasksTableDAO.updateStatus(persistentTask);
			
			if(persistentTask.getSaveHistory() != null && persistentTask.getSaveHistory()){
				MDC.remove("taskStart");
				MDC.remove("historyId");
				MDC.remove("taskId");
				
				// not to have open file handles on task files
				TaskMDCBasedAppender appender = TaskMDCBasedAppender.getInstance();
				if (appender!=null)
					appender.close(this.id);
				
				history.setFinishDate(actualDate);
				
				if (error == null) {
					history.setSuccess(true);
					history.setResult(result == null ? null : result.toString());
				} else {
					history.setSuccess(false);
					
					// The cause is preferred when present, so a wrapping exception reports the
					// inner failure.
					String stackTrace = ScheduledTasksUtils.getStackTrace(error.getCause() == null ? error : error.getCause());
					if (stackTrace.length() > 1000){
						// Keeps the result under 1000 characters: 996 characters plus "..." gives
						// 999.
						stackTrace = stackTrace.substring(0, 996).concat("...");
					}
					
					history.setResult(stackTrace);
				}
				
				ScheduledTaskHistoryDAO.save(history);
			}
			
			// Audited whether or not history is saved; the start and finish dates are only set on
			// history in the saving branch.
			ManualAuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_RUN_SCHEDULED_TASK)
				.params(ImmutableMap.of("id", this.id.toString(), "action", "execute"))
				.started(history.getStartDate())
				.stopped(history.getFinishDate())
				.success(error == null)
				.build()
				.log();
		} finally {
			// Cleared even if saving or auditing fails, so the next run reloads fresh state.
			persistentTask = null;
			history = null;
		}
	}
	
	@Override
	protected String getClassName(){
		return persistentTask.getClass_name();
	}
	
	@Override
	protected String getMethodName(){
		return persistentTask.getMethod_name();
	}
	
	@Override
	protected TaskMethodArgs getTaskArguments(){
		return ScheduledTasksUtils.getMethodArgs(persistentTask.getScheduled_tasks_parameters());
	}
	
	@Override
	public Long getId(){
		return id;
	}
	
	@Override
	public String getName() {
		return this.persistentTask.getName();
	}
	
	protected ScheduledTasksTable getPersistentTask() {
		return this.persistentTask;
	}
}
