package com.valdador.pwfl.database;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

/**
 * Static access to the `dataSource` bean for raw JDBC work.
 */
public class DataSourceFactory {

	public static DataSource getDataSource() {
		return (DataSource) SpringContext.getBean("dataSource");
	}
}
