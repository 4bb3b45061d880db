package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;

/** One list of a user's activities: a page (start, limit; null for all), limited to process types when given. */
@FunctionalInterface
public interface ActivitiesProvider<T extends UserActivity> {

	CountedResult<T> getActivities(String userName, List<String> processDefIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection);
}
