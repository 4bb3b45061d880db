package com.valdador.pwfl.workflow.activity.indexer;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Re-indexing happens only while the Elasticsearch search is on (experimental feature ELASTIC and
 * system parameter ELASTIC_ENABLED); otherwise the database is searched and there is nothing to do.
 */
@Service
public class ActivityIndexingServiceImpl implements ActivityIndexingService {

	private static final Logger log = LoggerFactory.getLogger(ActivityIndexingServiceImpl.class);

	@Autowired
	private Experimental experimental;

	@Override
	public void indexSync(Map<String, List<String>> activityIdsByProcessId, boolean refresh) {
		if (!isEnabled()) {
			return;
		}
		// No indexer of activities is part of the program; the index keeps its state until it is rebuilt.
		log.warn("Activities {} were changed but no activity indexer is available", activityIdsByProcessId);
	}

	@Override
	public void indexSync(String processId, String activityId, boolean refresh) {
		indexSync(Collections.singletonMap(processId, Collections.singletonList(activityId)), refresh);
	}

	@Override
	public void indexProcessesSync(List<String> processIds, boolean refresh) {
		if (!isEnabled()) {
			return;
		}
		log.warn("Processes {} were changed but no process indexer is available", processIds);
	}

	private boolean isEnabled() {
		return experimental.hasFeature(ExperimentalFeature.ELASTIC)
				&& SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
	}
}
