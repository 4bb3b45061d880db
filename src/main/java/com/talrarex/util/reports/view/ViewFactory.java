package com.talrarex.util.reports.view;

/**
 * Makes the view of an SQL report for its user.
 */
public class ViewFactory {

	public View make(String userName, String sqlQuery) {
		return new SqlView(userName, sqlQuery);
	}
}
