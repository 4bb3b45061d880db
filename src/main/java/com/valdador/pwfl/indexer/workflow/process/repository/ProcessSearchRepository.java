/*
 * Runs searches over the "process" index and returns each hit as a ProcessModel, using the parent
 * repository's search logic. The one override copies the hit's sort values onto the model for
 * paging.
 */
package com.valdador.pwfl.indexer.workflow.process.repository;

import co.elastic.clients.elasticsearch._types.FieldValue;
import com.valdador.pwfl.indexer.workflow.common.repository.AbstractElasticSearchRepository;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The advanced search over the indexed processes (index "process").
 */
@Repository
public class ProcessSearchRepository extends AbstractElasticSearchRepository<ProcessModel> {

	public static final String INDEX = "process";

	public ProcessSearchRepository() {
		// Passes the index name and the type that hits are read into to the parent repository.
		super(INDEX, ProcessModel.class, false);
	}

	@Override
	protected void setSearchAfterSorters(ProcessModel model, List<FieldValue> sorters) {
		model.setSearchAfterSorters(sorters);
	}
}
