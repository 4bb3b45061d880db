package com.valdador.pwfl.workflow.activity;

import java.util.List;

/** The number of activities of one list of a user. */
@FunctionalInterface
public interface ActivitiesCounter {

	Long countActivities(String userName, List<String> processDefIds);
}
