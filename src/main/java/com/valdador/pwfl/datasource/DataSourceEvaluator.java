/*
 * Turns a saved declaration into an evaluated data source instance.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

public interface DataSourceEvaluator {

	DataSourceInstance call(DataSourceDeclaration declaration);
}
