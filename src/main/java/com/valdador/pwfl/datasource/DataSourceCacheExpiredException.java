package com.valdador.pwfl.datasource;

/** A temporary data source is no longer cached. */
public class DataSourceCacheExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSourceCacheExpiredException(String uuid) {
		super("Temporary data source " + uuid + " has expired.");
	}
}
