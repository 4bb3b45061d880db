package com.valdador.pwfl.datasource;

/** What a data source is asked to do. */
public enum DataSourceOperation {
	READ, CREATE, UPDATE, DELETE
}
