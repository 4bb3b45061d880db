/*
 * Holds the declaration id and operation that a DataSourceInstance reports, and leaves the
 * parameters and execution to subclasses.
 */
package com.valdador.pwfl.datasource;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of data source instances; keeps the id and operation of the declaration it came from.
 */
public abstract class AbstractDataSourceInstance implements DataSourceInstance {

	private String dataSourceId;
	private DataSourceOperation dataSourceOperation;

	@Override
	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	@Override
	public DataSourceOperation getDataSourceOperation() {
		return dataSourceOperation;
	}

	public void setDataSourceOperation(DataSourceOperation dataSourceOperation) {
		this.dataSourceOperation = dataSourceOperation;
	}

	/**
	 * Sets the id only when none is set yet, so an id set earlier wins. Null and empty both count
	 * as unset.
	 */
	public void setDataSourceIdIfEmpty(String dataSourceId) {
		if (StringUtils.isEmpty(this.dataSourceId)) {
			this.dataSourceId = dataSourceId;
		}
	}

	/**
	 * Follows the same rule for the operation, but here only null counts as unset.
	 */
	public void setDataSourceOperationIfEmpty(DataSourceOperation operation) {
		if (this.dataSourceOperation == null) {
			this.dataSourceOperation = operation;
		}
	}
}
