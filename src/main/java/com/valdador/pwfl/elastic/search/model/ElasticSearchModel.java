package com.valdador.pwfl.elastic.search.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An advanced search as the Elasticsearch repositories run it: over processes or activities, its criteria and
 * sorts, and (when rights are checked) the process definitions the user may see.
 */
@Data
@NoArgsConstructor
public class ElasticSearchModel {

	private boolean activitySearch;
	private String processDefinitionId;
	private boolean onlyActivitiesToOpen;
	private boolean onlyMyActivities;
	private String userName;
	private List<ElasticSearchCriterion> criteria = new ArrayList<>();
	private List<ElasticSearchSort> sorters = new ArrayList<>();
	private boolean checkRights;
	private List<String> authorizedProcessDefIds;
}
