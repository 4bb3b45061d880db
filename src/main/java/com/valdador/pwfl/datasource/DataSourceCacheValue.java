/*
 * Immutable pair, set once in the constructor, of an evaluated data source instance and the name
 * of the data source type it came from.
 */
package com.valdador.pwfl.datasource;

/** A cached evaluated data source together with its type. */
public class DataSourceCacheValue {

	private final DataSourceInstance instance;
	private final String dataSourceType;

	public DataSourceCacheValue(DataSourceInstance instance, String dataSourceType) {
		this.instance = instance;
		this.dataSourceType = dataSourceType;
	}

	public DataSourceInstance getInstance() {
		return instance;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}
}
