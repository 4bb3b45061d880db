package com.talrarex.util.reports.view;

import com.talrarex.struts.form.ReportVariableForm;

import java.sql.SQLException;

/**
 * The data source of a report that is defined by an SQL query. It is kept as a search view of its user
 * (pm_usersearchviews) with source SQL_SOURCE and the query as its values.
 */
public interface View {

	String SQL_SOURCE = "sqlReport";

	/**
	 * Checks the query and stores the view under the report's name; returns the view's id. The message of a
	 * refused query is a list of message keys and texts separated by ";".
	 */
	long save(String reportName) throws SQLException;

	/**
	 * Gives the empty variable slots the query's columns, in the order of the query.
	 */
	void populate(ReportVariableForm[] variables) throws SQLException;
}
