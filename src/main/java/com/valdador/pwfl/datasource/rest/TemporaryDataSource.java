package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.datasource.DataSourceDto;

/** A data source run for testing, reachable by its uuid for 30 minutes. */
public class TemporaryDataSource {

	private final String uuid;
	private final DataSourceDto dataSource;

	public TemporaryDataSource(String uuid, DataSourceDto dataSource) {
		this.uuid = uuid;
		this.dataSource = dataSource;
	}

	public String getUuid() {
		return uuid;
	}

	public DataSourceDto getDataSource() {
		return dataSource;
	}
}
