package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Runs tasks on their own threads and keeps the running ones by id; a task with an id that is already running is
 * not started again.
 */
public class ScheduledTasksExecutor {

	private static Logger log = Logger.getLogger(ScheduledTasksExecutor.class);

	private final Map<Object, AbstractTask> running = new ConcurrentHashMap<>();
	private final AtomicInteger threadNumber = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "scheduled-task-" + threadNumber.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Starts the task; false when a task with the same id is running.
	 */
	public boolean executeTask(AbstractTask task) {
		Object id = task.getId();
		if (running.putIfAbsent(id, task) != null) {
			log.info("Task [" + id + "] is already running");
			return false;
		}
		try {
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					running.remove(id, task);
				}
			});
		} catch (RuntimeException e) {
			running.remove(id, task);
			throw e;
		}
		return true;
	}

	/**
	 * Starts the stored task now and waits up to the timeout for its method to be called.
	 */
	public boolean executeTask(Long id, long timeout, TimeUnit unit) {
		ScheduledTasksTable stored = ScheduledTasksTableDAO.getWithParameters(id);
		if (stored == null) {
			return false;
		}
		AbstractTask task = PeriodicTaskResolver.getInstance(stored).createTask();
		if (!executeTask(task)) {
			return false;
		}
		return task.awaitStart(timeout, unit);
	}

	public boolean cancelTask(Long id) {
		return runningTask(id).cancel();
	}

	/**
	 * Progress of the running task; null when it does not run or reports none.
	 */
	public Double getTaskProgress(Long id) {
		AbstractTask task = running.get(id);
		return task == null ? null : task.getProgress();
	}

	public boolean isTaskRunning(Long id) {
		return running.containsKey(id);
	}

	/**
	 * Waits for the running task to end; true at once when it does not run.
	 */
	public boolean awaitCompletion(Long id, long timeout, TimeUnit unit) {
		AbstractTask task = running.get(id);
		return task == null || task.awaitCompletion(timeout, unit);
	}

	public AbstractTask getTask(Object id) {
		return running.get(id);
	}

	private AbstractTask runningTask(Long id) {
		AbstractTask task = running.get(id);
		if (task == null) {
			throw new TaskNotExecutingException("Task [" + id + "] is not running");
		}
		return task;
	}
}
