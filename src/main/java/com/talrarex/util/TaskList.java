package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics of one task of a process, one per user who worked on it.
 */
public class TaskList {

	private final String taskName;
	private final List<StatsVariable> userStats = new ArrayList<StatsVariable>();

	public TaskList(String taskName) {
		this.taskName = taskName;
	}

	public void AddUserStat(StatsVariable stat) {
		userStats.add(stat);
	}

	public String getTaskName() {
		return taskName;
	}

	public List<StatsVariable> getUserStats() {
		return userStats;
	}
}
