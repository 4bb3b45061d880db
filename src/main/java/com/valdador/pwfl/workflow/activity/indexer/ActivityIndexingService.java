package com.valdador.pwfl.workflow.activity.indexer;

import java.util.List;
import java.util.Map;

/**
 * Keeps the search index (Elasticsearch, when that experimental feature is on) in step with the
 * state of activities and processes.
 */
public interface ActivityIndexingService {

	/** Re-indexes the activities, given by process id; "refresh" makes them searchable at once. */
	void indexSync(Map<String, List<String>> activityIdsByProcessId, boolean refresh);

	void indexSync(String processId, String activityId, boolean refresh);

	/** Re-indexes the processes with all their activities. */
	void indexProcessesSync(List<String> processIds, boolean refresh);
}
