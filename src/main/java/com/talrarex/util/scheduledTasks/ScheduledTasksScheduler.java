package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Plans stored tasks: at the next run time the task is started on the executor, the following run time (next run
 * plus the period, past the present) is stored, and the task is planned again. A task run once, or without a
 * period, is made inactive after it was started.
 */
public class ScheduledTasksScheduler {

	private static Logger log = Logger.getLogger(ScheduledTasksScheduler.class);

	private final ScheduledTasksExecutor executor;
	private final Map<Long, Planned> planned = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "scheduled-tasks-timer");
		thread.setDaemon(true);
		return thread;
	});

	private static class Planned {
		private ScheduledFuture<?> future;
	}

	ScheduledTasksScheduler(ScheduledTasksExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Plans the task at its next run time (at once when that has passed); an earlier plan of the same task is
	 * dropped.
	 */
	public synchronized void schedule(AbstractPeriodicTask<? extends AbstractTask> task) {
		delete(task.getId());
		Date nextRun = task.getNextRun();
		long delay = nextRun == null ? 0 : Math.max(0, nextRun.getTime() - System.currentTimeMillis());
		Planned entry = new Planned();
		planned.put(task.getId(), entry);
		entry.future = timer.schedule(() -> fire(task, entry), delay, TimeUnit.MILLISECONDS);
		log.debug("Task [" + task.getId() + "] planned at " + nextRun);
	}

	public synchronized void delete(Long id) {
		Planned entry = planned.remove(id);
		if (entry != null && entry.future != null) {
			entry.future.cancel(false);
		}
	}

	private void fire(AbstractPeriodicTask<? extends AbstractTask> task, Planned entry) {
		synchronized (this) {
			if (planned.get(task.getId()) != entry) {
				return;
			}
		}
		try {
			ScheduledTasksTable stored = ScheduledTasksTableDAO.getWithParameters(task.getId());
			if (stored == null || !Boolean.TRUE.equals(stored.getIs_active())) {
				return;
			}
			Date following = following(stored, task.getNextRun());
			storePlan(stored.getId(), following);
			if (executor.isTaskRunning(stored.getId())) {
				log.info("Task [" + stored.getId() + "] still runs, this run is skipped");
			} else {
				executor.executeTask(task.createTask());
			}
			if (following != null) {
				task.setNextRun(following);
				synchronized (this) {
					if (planned.get(task.getId()) == entry) {
						schedule(task);
					}
				}
			}
		} catch (Exception e) {
			log.error("Could not run scheduled task [" + task.getId() + "]", e);
		} finally {
			planned.remove(task.getId(), entry);
		}
	}

	private Date following(ScheduledTasksTable stored, Date current) {
		Long period = stored.getPeriod_miliseconds();
		if (Boolean.TRUE.equals(stored.getRun_once()) || period == null || period <= 0) {
			return null;
		}
		long now = System.currentTimeMillis();
		long next = current == null ? now : current.getTime() + period;
		if (next <= now) {
			next += ((now - next) / period + 1) * period;
		}
		return new Date(next);
	}

	/**
	 * Stores the following run time, or makes the task inactive when it has none.
	 */
	private void storePlan(Long id, Date following) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			if (following != null) {
				session.createQuery("update ScheduledTasksTable set next_run = :nextRun where id = :id")
						.setParameter("nextRun", following).setParameter("id", id).executeUpdate();
			} else {
				session.createQuery("update ScheduledTasksTable set is_active = :active where id = :id")
						.setParameter("active", Boolean.FALSE).setParameter("id", id).executeUpdate();
			}
		});
	}

	synchronized void clear() {
		for (Long id : planned.keySet().toArray(new Long[0])) {
			delete(id);
		}
	}
}
