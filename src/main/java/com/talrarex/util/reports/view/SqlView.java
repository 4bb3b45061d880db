/*
 * Checks a user's SQL query, stores it as the user's search view and turns its columns into report
 * variables. Both save and populate call columns first, which prepares the query on a new
 * connection and reads its result metadata, so a query the database refuses, or one giving no
 * columns, throws before anything is stored or any slot is changed.
 */
package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A view defined by an SQL query that a user wrote. The query is data: it is described by the database as it
 * is and never changed.
 */
class SqlView implements View {

	private static final String NO_QUERY = "Prosze_wprowadzic_zapytanie";
	private static final String BAD_QUERY = "Wygenerowane_zapytanie_SQL_jest_niepoprawne";

	private final String userName;
	private final String sqlQuery;

	SqlView(String userName, String sqlQuery) {
		this.userName = userName;
		this.sqlQuery = StringUtils.trimToEmpty(sqlQuery);
	}

	@Override
	public long save(String reportName) throws SQLException {
		columns();
		// The view gets an empty second field, "private" access and the SQL source marker, with
		// the trimmed query as its values.
		UserSearchViewTable view = new UserSearchViewTable(reportName, "", "private", SQL_SOURCE, userName, sqlQuery);
		return new DBManagement().addUserSearchView(view);
	}

	@Override
	public void populate(ReportVariableForm[] variables) throws SQLException {
		List<String> columns = columns();
		// Column i goes to slot i; extra slots or extra columns are left alone. A named slot is
		// kept: for columns a, b, c and slots [named, blank], only slot 1 gets b, with position
		// "2".
		for (int i = 0; i < columns.size() && i < variables.length; i++) {
			if (variables[i] == null) {
				variables[i] = new ReportVariableForm();
			}
			ReportVariableForm variable = variables[i];
			if (StringUtils.isBlank(variable.getName())) {
				variable.setName(columns.get(i));
				variable.setViewname(columns.get(i));
				variable.setSortType("");
				variable.setPosition(String.valueOf(i + 1));
				variable.setActive("on");
				variable.setGrouped("FALSE");
				variable.setSum("FALSE");
				variable.setAvg("FALSE");
				variable.setMin("FALSE");
				variable.setMax("FALSE");
				variable.setCount("FALSE");
			}
		}
	}

	/**
	 * The labels of the query's columns; the database describes the query without running it. Anything that
	 * gives no rows (no SELECT) is refused.
	 */
	private List<String> columns() throws SQLException {
		if (sqlQuery.isEmpty()) {
			throw new SQLException(NO_QUERY);
		}
		Connection connection = DBManagement.ConnectToDB();
		// Preparing does not run the query; some drivers give null metadata when they cannot
		// describe it, which is refused below.
		try (PreparedStatement statement = connection.prepareStatement(sqlQuery)) {
			ResultSetMetaData metaData = statement.getMetaData();
			if (metaData == null || metaData.getColumnCount() == 0) {
				throw new SQLException(BAD_QUERY);
			}
			List<String> columns = new ArrayList<String>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				columns.add(metaData.getColumnLabel(i));
			}
			return columns;
		} catch (SQLException e) {
			// The own refusal is rethrown as it is; any other database error becomes the key, ";"
			// and the driver's message.
			if (BAD_QUERY.equals(e.getMessage())) {
				throw e;
			}
			throw new SQLException(BAD_QUERY + ";" + e.getMessage(), e);
		} finally {
			// The connection is closed on every outcome; try-with-resources has already closed the
			// statement.
			DBManagement.CloseConnection(connection);
		}
	}
}
