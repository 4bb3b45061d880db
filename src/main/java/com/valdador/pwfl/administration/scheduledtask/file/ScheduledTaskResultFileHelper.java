/*
 * Lists the files that one run left in its own directory, named after the task and history ids,
 * under the log.directory system property or the JVM temp directory when that property is unset.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Result files of a run: the files in {@code <log.directory>/scheduledTasks/<taskId>/<historyId>/}.
 */
@Component
public class ScheduledTaskResultFileHelper {

	public List<ScheduledTaskResultFile> getResultFiles(ScheduledTaskHistory history) {
		List<ScheduledTaskResultFile> result = new ArrayList<>();
		// A history without a task has no directory to look in.
		if (history.getTask() == null) {
			return result;
		}
		String logs = System.getProperty("log.directory", System.getProperty("java.io.tmpdir"));
		File directory = Paths.get(logs, "scheduledTasks", String.valueOf(history.getTask().getId()),
				String.valueOf(history.getId())).toFile();
		// Only plain files are listed; listFiles returns null when the directory is missing or
		// unreadable, which leaves the list empty.
		File[] files = directory.listFiles(File::isFile);
		if (files != null) {
			// Sorted by name, so the order is stable between calls.
			Arrays.sort(files, Comparator.comparing(File::getName));
			for (File file : files) {
				result.add(new ScheduledTaskResultFile(file.getName(), file.length()));
			}
		}
		return result;
	}
}
