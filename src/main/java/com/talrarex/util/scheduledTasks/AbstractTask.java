package com.talrarex.util.scheduledTasks;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * One run of a task: calls a method of a class (by name) with the task's arguments. Subclasses add what happens
 * before and after the run. The run signals {@link #started} once the method is about to be called and wakes the
 * waiters of {@link #awaitCompletion} when it ends.
 */
public abstract class AbstractTask implements Runnable {

	private static Logger log = Logger.getLogger(AbstractTask.class);

	protected final ReentrantLock mainLock = new ReentrantLock();
	protected final Condition started = mainLock.newCondition();
	private final Condition finished = mainLock.newCondition();

	protected boolean cancelable = true;

	private final TaskStatus status = new TaskStatus();
	private volatile boolean begun;
	private volatile Thread runner;
	private volatile Object target;

	public abstract Object getId();

	public abstract String getName();

	protected abstract String getClassName();

	protected abstract String getMethodName();

	protected abstract TaskMethodArgs getTaskArguments();

	protected void beforeExecute() {
	}

	protected void afterExecute(Object result, Throwable error) {
	}

	@Override
	public final void run() {
		runner = Thread.currentThread();
		status.running();
		Object result = null;
		Throwable error = null;
		try {
			beforeExecute();
			result = innerExecute();
		} catch (InvocationTargetException e) {
			error = e.getTargetException();
		} catch (Throwable e) {
			error = e;
		}
		if (error != null) {
			log.error("Scheduled task [" + getId() + "] failed", error);
		}
		try {
			afterExecute(result, error);
		} catch (Throwable e) {
			log.error("Error after scheduled task [" + getId() + "]", e);
		} finally {
			status.finished(result, error);
			runner = null;
			target = null;
			mainLock.lock();
			try {
				begun = true;
				started.signalAll();
				finished.signalAll();
			} finally {
				mainLock.unlock();
			}
		}
	}

	/**
	 * Creates the object of the task's class (the Spring bean of that class if there is one) and calls the method;
	 * a static method is called without an object.
	 */
	protected Object innerExecute() throws Exception {
		Class<?> taskClass = loadTaskClass();
		TaskMethodArgs args = getTaskArguments();
		Method method = taskClass.getMethod(getMethodName(), args.getTypes());
		Object instance = null;
		if (!Modifier.isStatic(method.getModifiers())) {
			instance = createInstance(taskClass);
		}
		target = instance;
		signalStarted();
		return method.invoke(instance, args.getValues());
	}

	protected Class<?> loadTaskClass() throws ClassNotFoundException {
		return new PlusClassLoader().forName(getClassName());
	}

	private Object createInstance(Class<?> taskClass) throws Exception {
		try {
			if (SpringContext.getInstance() != null) {
				return SpringContext.getBean(taskClass);
			}
		} catch (Exception e) {
			// not a bean: created below
		}
		return taskClass.getDeclaredConstructor().newInstance();
	}

	private void signalStarted() {
		mainLock.lock();
		try {
			begun = true;
			started.signalAll();
		} finally {
			mainLock.unlock();
		}
	}

	/**
	 * Interrupts the thread that runs the task.
	 */
	protected void forceInnerCancel() {
		Thread thread = runner;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Cancels a running cancelable task; false when the task cannot be cancelled or does not run.
	 */
	public boolean cancel() {
		if (!cancelable || status.getState() != TaskStatus.State.RUNNING) {
			return false;
		}
		forceInnerCancel();
		return true;
	}

	/**
	 * Progress (0..1) reported by the object that runs, when it is an AbstractAdvancedTask; null otherwise.
	 */
	public Double getProgress() {
		Object current = target;
		if (current instanceof AbstractAdvancedTask) {
			return ((AbstractAdvancedTask) current).getProgress();
		}
		return null;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public TaskStatus getStatus() {
		return status;
	}

	/**
	 * Waits until the task's method has been called (or the run ended); true when that happened in time.
	 */
	public boolean awaitStart(long timeout, TimeUnit unit) {
		return await(started, timeout, unit, true);
	}

	/**
	 * Waits until the run has ended; true when it ended in time.
	 */
	public boolean awaitCompletion(long timeout, TimeUnit unit) {
		return await(finished, timeout, unit, false);
	}

	private boolean await(Condition condition, long timeout, TimeUnit unit, boolean start) {
		long nanos = unit.toNanos(timeout);
		mainLock.lock();
		try {
			while (!(start && begun) && status.getState() != TaskStatus.State.FINISHED) {
				if (nanos <= 0) {
					return false;
				}
				nanos = condition.awaitNanos(nanos);
				// subclasses signal started themselves (without the flag): a wake-up in time counts
				if (start && nanos > 0) {
					return true;
				}
			}
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			mainLock.unlock();
		}
	}
}
