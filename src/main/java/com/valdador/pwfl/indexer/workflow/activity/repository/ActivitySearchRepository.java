/*
 * Binds the shared Elasticsearch search to the "activity" index, whose documents are ActivityModel
 * objects.
 */
package com.valdador.pwfl.indexer.workflow.activity.repository;

import co.elastic.clients.elasticsearch._types.FieldValue;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.common.repository.AbstractElasticSearchRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The advanced search over the indexed activities with their processes (index "activity").
 */
@Repository
public class ActivitySearchRepository extends AbstractElasticSearchRepository<ActivityModel> {

	public static final String INDEX = "activity";

	public ActivitySearchRepository() {
		// The true flag enables the task criteria, the open and my-activities filters, and the
		// activity id as the last sort key.
		super(INDEX, ActivityModel.class, true);
	}

	@Override
	protected void setSearchAfterSorters(ActivityModel model, List<FieldValue> sorters) {
		// Gives each hit the sort values used as the cursor of the next page.
		model.setSearchAfterSorters(sorters);
	}
}
