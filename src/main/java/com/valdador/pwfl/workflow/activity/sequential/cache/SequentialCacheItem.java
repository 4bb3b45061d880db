/*
 * Holds one cached window of sequential activities: the lowest cached index, the filters used, and
 * whether the first and last pages are loaded.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.List;

import lombok.Data;
import lombok.NonNull;

@Data
public class SequentialCacheItem {

	@NonNull
	private Integer minCachedIndex;
	private Boolean firstPageLoaded = false;
	private Boolean lastPageLoaded = false;
	@NonNull
	private SequentialViewFilters filters;
	@NonNull
	private List<SequentialActivity> activities;

}
