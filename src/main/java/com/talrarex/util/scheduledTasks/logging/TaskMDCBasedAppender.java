/*
 * Log4j2 appender on the root logger that writes events into one file per task run and ignores
 * events lacking either MDC key. It keeps at most one open stream per task id: an event with a new
 * history id for the same task closes the previous file and opens the new one in append mode.
 * register installs one instance, close releases a task's stream, and getLogFile finds a run's
 * file on disk.
 */
package com.talrarex.util.scheduledTasks.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Writes the log events of a scheduled-task run (those with the MDC keys taskId and historyId, set by Task while
 * history is kept) into its own file: {@code <log.directory>/scheduledTasks/<taskId>/<historyId>.log}.
 */
public class TaskMDCBasedAppender extends AbstractAppender {

	/**
	 * Set only at the end of register, after the appender is started and attached; volatile so
	 * other threads see it.
	 */
	private static volatile TaskMDCBasedAppender instance;

	private final Path directory;
	/**
	 * Keyed by task id; the stream belongs to that task's latest run.
	 */
	private final Map<Long, OpenFile> openFiles = new ConcurrentHashMap<>();

	private static class OpenFile {
		private final long historyId;
		private final OutputStream stream;

		OpenFile(long historyId, OutputStream stream) {
			this.historyId = historyId;
			this.stream = stream;
		}
	}

	private TaskMDCBasedAppender(Path directory, Layout<?> layout) {
		// ignoreExceptions is true, so a failure here never reaches the code that logged the
		// event.
		super("scheduledTasks", null, layout, true, Property.EMPTY_ARRAY);
		this.directory = directory;
	}

	/**
	 * The registered appender; null until {@link #register()} ran.
	 */
	public static TaskMDCBasedAppender getInstance() {
		return instance;
	}

	/**
	 * Adds the appender to the root logger of the current log4j configuration.
	 */
	public static synchronized void register() {
		if (instance != null) {
			return;
		}
		// Without a log.directory property, files go under the JVM temp directory.
		String logs = System.getProperty("log.directory", System.getProperty("java.io.tmpdir"));
		PatternLayout layout = PatternLayout.newBuilder().withPattern("%d %-5p [%c{1}] %m%n").build();
		TaskMDCBasedAppender appender = new TaskMDCBasedAppender(Paths.get(logs, "scheduledTasks"), layout);
		appender.start();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		configuration.addAppender(appender);
		configuration.getRootLogger().addAppender(appender, null, null);
		// The appender must be added to the configuration and to the root logger; updateLoggers
		// makes existing loggers use it.
		context.updateLoggers();
		instance = appender;
	}

	@Override
	public void append(LogEvent event) {
		String taskId = event.getContextData().getValue("taskId");
		String historyId = event.getContextData().getValue("historyId");
		if (taskId == null || historyId == null) {
			return;
		}
		try {
			long task = Long.parseLong(taskId);
			long history = Long.parseLong(historyId);
			// The layout runs outside the lock; only switching files and writing are serialized,
			// across all tasks.
			byte[] bytes = getLayout().toByteArray(event);
			synchronized (this) {
				OpenFile file = openFiles.get(task);
				// For example, task 7 moving from history 10 to 11 closes 7/10.log and opens
				// 7/11.log.
				if (file == null || file.historyId != history) {
					close(task);
					File target = file(task, history);
					target.getParentFile().mkdirs();
					file = new OpenFile(history, new FileOutputStream(target, true));
					openFiles.put(task, file);
				}
				file.stream.write(bytes);
				// Flushing after each event keeps the file readable while the run is still going.
				file.stream.flush();
			}
		} catch (NumberFormatException | IOException e) {
			// A non-numeric id or an I/O failure goes to the appender's error handler, and the
			// event is missing from the file.
			error("Cannot write the log of scheduled task " + taskId, event, e);
		}
	}

	/**
	 * Closes the open log file of the task.
	 */
	public synchronized void close(Long taskId) {
		OpenFile file = openFiles.remove(taskId);
		if (file != null) {
			try {
				file.stream.close();
			} catch (IOException e) {
				error("Cannot close the log of scheduled task " + taskId, e);
			}
		}
	}

	/**
	 * The log file of one run; null when the run wrote none.
	 */
	public File getLogFile(long taskId, long historyId) {
		File file = file(taskId, historyId);
		// The check is made on disk, so a file written before the current appender instance
		// existed is found too.
		return file.isFile() ? file : null;
	}

	private File file(long taskId, long historyId) {
		return directory.resolve(String.valueOf(taskId)).resolve(historyId + ".log").toFile();
	}
}
