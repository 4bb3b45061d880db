package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.List;
import java.util.Map;

/**
 * An evaluated data source: its input and output parameters and the call that runs it.
 */
public interface DataSourceInstance {

	String getDataSourceId();

	DataSourceOperation getDataSourceOperation();

	List<ParameterDefinition<?>> getInputParameters();

	List<ParameterDefinition<?>> getOutputParameters();

	/** Runs the data source with the given input values; a null pagination means all rows. */
	CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination);
}
