package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;

import java.util.Set;

/**
 * A data source type: called with a declaration's evaluated parameters it gives an instance that
 * reads (or changes) data.
 */
public interface InvocableDataSource extends ComponentDefinition {

	/** Operations the type supports; empty means any. */
	Set<DataSourceOperation> getOperations();

	DataSourceInstance invokeWithResult(Parameters parameters, DataSourceContext context);

	/** A deprecated type is not offered for new declarations. */
	default boolean isDeprecated() {
		return false;
	}
}
