package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.logging.TaskMDCBasedAppender;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import org.apache.log4j.Logger;

/**
 * Holds the executor (running tasks) and the scheduler (planned tasks) of the program. {@link #start()} plans every
 * active stored task.
 */
public class ScheduledTasksManager {

	private static Logger log = Logger.getLogger(ScheduledTasksManager.class);

	private static final ScheduledTasksManager INSTANCE = new ScheduledTasksManager();

	private final ScheduledTasksExecutor executor = new ScheduledTasksExecutor();
	private final ScheduledTasksScheduler scheduler = new ScheduledTasksScheduler(executor);
	private boolean started;

	private ScheduledTasksManager() {
	}

	public static ScheduledTasksManager getInstance() {
		return INSTANCE;
	}

	public ScheduledTasksExecutor getExecutor() {
		return executor;
	}

	public ScheduledTasksScheduler getScheduler() {
		return scheduler;
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		TaskMDCBasedAppender.register();
		// runs cut off by a stop of the program are no longer processing
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			session.createQuery("update ScheduledTasksTable set is_processing = :no where is_processing = :yes")
					.setParameter("no", Boolean.FALSE).setParameter("yes", Boolean.TRUE).executeUpdate();
		});
		int count = 0;
		for (ScheduledTasksTable task : ScheduledTasksTableDAO.getWithParameters()) {
			if (Boolean.TRUE.equals(task.getIs_active())) {
				try {
					scheduler.schedule(PeriodicTaskResolver.getInstance(task));
					count++;
				} catch (Exception e) {
					log.error("Could not plan scheduled task [" + task.getId() + "]", e);
				}
			}
		}
		log.info("Scheduled tasks planned: " + count);
	}

	/**
	 * Drops every plan; running tasks end on their own (their threads are daemons).
	 */
	public synchronized void stop() {
		scheduler.clear();
		started = false;
	}
}
