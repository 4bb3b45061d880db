/*
 * Gives code outside the Spring container a way to reach activity indexing. get() looks this bean
 * up through SpringContext. Each indexSync or indexProcessesSync call is then handed unchanged to
 * the injected ActivityIndexingService, with the same ids and refresh flag.
 */
package com.valdador.pwfl.workflow.activity.indexer;

import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Access to the activity indexing for code that is not a Spring bean (Struts actions).
 */
@Component
public class ActivityIndexingWrapper {

	private final ActivityIndexingService indexingService;

	public ActivityIndexingWrapper(ActivityIndexingService indexingService) {
		this.indexingService = indexingService;
	}

	public static ActivityIndexingWrapper get() {
		return SpringContext.getBean(ActivityIndexingWrapper.class);
	}

	public void indexSync(String processId, String activityId, boolean refresh) {
		indexingService.indexSync(processId, activityId, refresh);
	}

	public void indexSync(Map<String, List<String>> activityIdsByProcessId, boolean refresh) {
		indexingService.indexSync(activityIdsByProcessId, refresh);
	}

	public void indexProcessesSync(List<String> processIds, boolean refresh) {
		indexingService.indexProcessesSync(processIds, refresh);
	}
}
