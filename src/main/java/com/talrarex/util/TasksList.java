package com.talrarex.util;

import java.util.ArrayList;

/**
 * The task statistics of one process, task by task.
 */
public class TasksList extends ArrayList<TaskList> {

	private static final long serialVersionUID = 1L;
}
