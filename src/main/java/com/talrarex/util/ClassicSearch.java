/*
 * Builds one parameterised SQL query over processes (and, when tasks is set, their activities)
 * from the criteria fields set by the caller, then either counts the matches or reads them as maps
 * keyed by lower-case column label. Both count() and rows() call from(), which clears the shared
 * params list, writes the joins and conditions, and adds each bound value in the order of its "?".
 * rows() then puts its own select-clause value at the front of that list. from() also sets
 * idxTable, which rows() and order() read afterwards, so the from clause must be built before the
 * select list and ordering.
 */
package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The classic process and task search over the engine's tables (processes, activities, their states and
 * assignments), with the process variables from the index table of the chosen definition. Values go in as
 * parameters; "*" in a text is a wildcard. Start/Finish bound the start time, Start2/Finish2 the last state time.
 */
final class ClassicSearch {

	/**
	 * Any name copied into the SQL text (index table, index column, sort column) must match this:
	 * a letter or underscore, then letters, digits or underscores.
	 */
	private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	/**
	 * Comparison operators a variable form may choose; anything else becomes "=".
	 */
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=");
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * 86,400,000 ms. It widens an upper bound given as a day only to the last millisecond of that
	 * day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Keys are matched in lower case, and several keys give the same expression. order() uses
	 * expressions starting with "a." or "ast." only in a task search, because only that search
	 * joins those tables.
	 */
	private static final Map<String, String> SORT_COLUMNS = new HashMap<>();
	static {
		SORT_COLUMNS.put("procdefid", "pd.processdefinitionid");
		SORT_COLUMNS.put("processdefinition", "pd.processdefinitionid");
		SORT_COLUMNS.put("procname", "p.name");
		SORT_COLUMNS.put("processname", "p.name");
		SORT_COLUMNS.put("description", "p.description");
		SORT_COLUMNS.put("procdescription", "p.description");
		SORT_COLUMNS.put("processdescription", "p.description");
		SORT_COLUMNS.put("resourcerequesterid", "p.resourcerequesterid");
		SORT_COLUMNS.put("processrequester", "p.resourcerequesterid");
		SORT_COLUMNS.put("statename", "ps.name");
		SORT_COLUMNS.put("processstate", "ps.name");
		SORT_COLUMNS.put("realizationpercent", "realizationpercent");
		SORT_COLUMNS.put("created", "p.created");
		SORT_COLUMNS.put("laststatetime", "p.laststatetime");
		SORT_COLUMNS.put("activityname", "a.name");
		SORT_COLUMNS.put("activityuser", "a.resourceid");
		SORT_COLUMNS.put("activitystate", "ast.name");
		SORT_COLUMNS.put("activityactivated", "a.activated");
		SORT_COLUMNS.put("activitylaststatetime", "a.laststatetime");
		SORT_COLUMNS.put("deadline", "a.limittime");
	}

	// process criteria
	String procType;
	/**
	 * Name, description and initiator go through text(): exact match, or a case-insensitive
	 * pattern when "*" is present.
	 */
	String procName;
	String procDescr;
	String procInitiator;
	String procStatus;
	/**
	 * Parsed by parseTime; a text that cannot be parsed adds no condition at all.
	 */
	String procStart;
	String procFinish;
	String procStart2;
	String procFinish2;

	// task criteria; tasks makes it a search of activities
	boolean tasks;
	/**
	 * Compared exactly after trimming; blank adds nothing.
	 */
	String activityDefId;
	String taskName;
	String taskStatus;
	String taskUser;
	String taskStart;
	String taskFinish;
	String taskStart2;
	String taskFinish2;
	/**
	 * Only an upper bound on a.limittime; a day without a time takes in the whole day.
	 */
	String taskDeadline;
	/**
	 * Matches any deadline row of the activity, executed or not, with a case-insensitive pattern.
	 */
	String taskDeadlineName;
	/**
	 * Keeps activities in state 1000001 or 1000003, the same states for which the canexecute
	 * column can be 1.
	 */
	boolean onlyActiveTasks;
	boolean onlyUserTasks;
	/**
	 * Bound twice in the onlyUserTasks condition as it is (null included), and in the canexecute
	 * column as "" when null.
	 */
	String userName;

	/** Row 0 holds the process definition id; the rows after it the variables. */
	VariableListForm[] variables;

	/** Limits the search to the process of this id. */
	String processId;

	/** Limits the search to these process (or, for tasks, activity) ids. */
	List<String> ids;

	/**
	 * Values for the "?" placeholders in order. from() clears it on every call, so a second
	 * count() or rows() does not pile up old values.
	 */
	private final List<Object> params = new ArrayList<>();
	/**
	 * Null unless from() found the definition's index table and joined it as "i".
	 */
	private String idxTable;

	/**
	 * "true" or "on" in any case; null and every other text give false.
	 */
	static boolean isOn(String flag) {
		return "true".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag);
	}

	/**
	 * A Number is read as epoch milliseconds and formatted in the JVM's default time zone;
	 * anything else, null included, gives "".
	 */
	static String formatTime(Object millis) {
		return millis instanceof Number ? new SimpleDateFormat(DATE_FORMAT).format(new Date(((Number) millis).longValue()))
				: "";
	}

	int count() {
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			String sql = "select count(*)" + from(connection);
			try (PreparedStatement statement = prepare(connection, sql); ResultSet rs = statement.executeQuery()) {
				// count(*) always returns a row; 0 is returned only if none comes back.
				return rs.next() ? rs.getInt(1) : 0;
			}
		});
	}

	/** The rows (column labels in lower case); pageSize 0 reads all of them. sortOrderType 1 is descending. */
	List<Map<String, Object>> rows(int pageSize, int offset, int sortOrderType, String sortColumn) {
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			String from = from(connection);
			// realizationpercent is 100 times the share of the process's activities whose state is
			// at least 1000007, or 0 when it has none; for example, 3 such activities out of 4
			// give 75.
			StringBuilder sql = new StringBuilder("select p.id as procid, pd.processdefinitionid as procdefid, "
					+ "p.name as procname, p.description as procdescription, p.resourcerequesterid as procinitiator, "
					+ "ps.name as procstate, p.created as proccreated, p.started as procstarted, "
					+ "p.laststatetime as proclaststatetime, (select case when count(*) = 0 then 0 else 100 * sum("
					+ "case when a2.state >= 1000007 then 1 else 0 end) / count(*) end from activities a2 where "
					+ "a2.process = p.objectid) as realizationpercent");
			List<Object> selectParams = new ArrayList<>();
			if (tasks) {
				sql.append(", a.id as activityid, a.activitydefinitionid as activitydefid, a.name as activityname, "
						+ "a.resourceid as activityuser, ast.name as activitystate, a.state as activitystateid, "
						+ "a.activated as activityactivated, a.laststatetime as activitylaststatetime, "
						+ "a.limittime as deadline, (select min(d.exceptionname) from deadlines d where d.activity = "
						+ "a.objectid and d.isexecuted = 0) as deadlinename, case when a.state in (1000001, 1000003) "
						+ "and exists (select 1 from assignmentstable asg where asg.activity = a.objectid and "
						+ "asg.resourceid = ?) then 1 else 0 end as canexecute");
				// The canexecute subquery holds the only placeholder that comes before the from
				// clause.
				selectParams.add(userName == null ? "" : userName);
			}
			if (idxTable != null) {
				// All index-table columns are added; a label that repeats an earlier one is
				// dropped by putIfAbsent below.
				sql.append(", i.*");
			}
			// order() runs after from(), because it needs the idxTable that from() has just set.
			sql.append(from).append(" order by ").append(order(sortColumn))
					.append(sortOrderType == 1 ? " desc" : " asc");
			// A pageSize of 0 or less reads everything; a negative offset counts as 0.
			if (pageSize > 0) {
				sql.append(" limit ").append(pageSize).append(" offset ").append(Math.max(offset, 0));
			}
			// This goes after from() has filled params, because the select value's "?" comes first
			// in the SQL text.
			params.addAll(0, selectParams);
			List<Map<String, Object>> rows = new ArrayList<>();
			try (PreparedStatement statement = prepare(connection, sql.toString());
					ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						// The first column with a given lower-case label wins, so an index column
						// named procid cannot replace p.id.
						row.putIfAbsent(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			}
			return rows;
		});
	}

	/** The value of a process variable in a row, as text (dates formatted). */
	static String variableValue(Map<String, Object> row, String name) {
		// Row keys are lower case, so the name is lowered to match; a null name or a missing value
		// gives "".
		Object value = name == null ? null : row.get(name.toLowerCase());
		// This also covers java.sql.Timestamp, which extends Date.
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		return value == null ? "" : String.valueOf(value);
	}

	private PreparedStatement prepare(Connection connection, String sql) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}

	/**
	 * A known key is used unless it needs the activity tables outside a task search; for example,
	 * "activityname" in a process search falls through. Next comes a declared variable name, used
	 * as an index column. Otherwise the order is by activation time for tasks and by creation time
	 * for processes.
	 */
	private String order(String sortColumn) {
		String column = sortColumn == null ? null : SORT_COLUMNS.get(sortColumn.toLowerCase());
		if (column != null && (tasks || !(column.startsWith("a.") || column.startsWith("ast.")))) {
			return column;
		}
		if (sortColumn != null && idxTable != null && SQL_NAME.matcher(sortColumn).matches()
				&& variable(sortColumn) != null) {
			return "i." + sortColumn;
		}
		return tasks ? "a.activated" : "p.created";
	}

	/**
	 * Looks only at the rows after the definition row and stops at the first null. Names are
	 * compared ignoring case.
	 */
	private VariableListForm variable(String name) {
		if (variables != null) {
			for (int i = 1; i < variables.length && variables[i] != null; i++) {
				if (name.equalsIgnoreCase(variables[i].getVarName())) {
					return variables[i];
				}
			}
		}
		return null;
	}

	private String from(Connection connection) throws SQLException {
		params.clear();
		StringBuilder sql = new StringBuilder(" from processes p join processdefinitions pd on pd.objectid = "
				+ "p.processdefinition join processstates ps on ps.objectid = p.state");
		if (tasks) {
			sql.append(" join activities a on a.process = p.objectid join activitystates ast on ast.objectid = a.state");
		}
		String procDefId = variables != null && variables.length > 0 && variables[0] != null
				? StringUtils.trimToNull(variables[0].getVarValue()) : null;
		// Reset on every call, so a definition removed from the criteria also drops the join.
		idxTable = null;
		if (procDefId != null) {
			String table = DBUtils.getProcessTypesTable(procDefId);
			// The table name is put into the SQL only when it matches SQL_NAME and the database
			// metadata lists it.
			if (table != null && SQL_NAME.matcher(table).matches() && tableExists(connection, table)) {
				idxTable = table;
				// A left join keeps processes that have no index row.
				sql.append(" left join ").append(table).append(" i on i.processid = p.id");
			}
		}
		// A condition that is always true, so that every later condition can begin with " and ".
		sql.append(" where 1 = 1");
		equal(sql, "pd.processdefinitionid", procDefId);
		// If this and the definition from variables[0] are both given and differ, no row can
		// match.
		equal(sql, "pd.processdefinitionid", StringUtils.trimToNull(procType));
		equal(sql, "p.id", processId);
		if (ids != null) {
			// In a task search the ids are activity ids.
			sql.append(tasks ? " and a.id in (" : " and p.id in (");
			for (int i = 0; i < ids.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(ids.get(i));
			}
			// An empty list gives "in (null)", which matches no row.
			sql.append(ids.isEmpty() ? "null)" : ")");
		}
		text(sql, "p.name", procName);
		text(sql, "p.description", procDescr);
		text(sql, "p.resourcerequesterid", procInitiator);
		state(sql, "ps.name", procStatus);
		time(sql, "p.started", procStart, false);
		time(sql, "p.started", procFinish, true);
		time(sql, "p.laststatetime", procStart2, false);
		time(sql, "p.laststatetime", procFinish2, true);
		if (tasks) {
			equal(sql, "a.activitydefinitionid", StringUtils.trimToNull(activityDefId));
			text(sql, "a.name", taskName);
			state(sql, "ast.name", taskStatus);
			text(sql, "a.resourceid", taskUser);
			time(sql, "a.activated", taskStart, false);
			time(sql, "a.activated", taskFinish, true);
			time(sql, "a.laststatetime", taskStart2, false);
			time(sql, "a.laststatetime", taskFinish2, true);
			time(sql, "a.limittime", taskDeadline, true);
			if (StringUtils.isNotBlank(taskDeadlineName)) {
				sql.append(" and exists (select 1 from deadlines d where d.activity = a.objectid and lower(d.exceptionname)"
						+ " like lower(?))");
				params.add(like(taskDeadlineName));
			}
			if (onlyActiveTasks) {
				sql.append(" and a.state in (1000001, 1000003)");
			}
			if (onlyUserTasks) {
				sql.append(" and (a.resourceid = ? or exists (select 1 from assignmentstable asg where asg.activity = "
						+ "a.objectid and asg.resourceid = ?))");
				// Once for the direct resource and once for the assignment subquery.
				params.add(userName);
				params.add(userName);
			}
		}
		if (idxTable != null) {
			// variables is not null here, since idxTable is set only after reading variables[0].
			for (int i = 1; i < variables.length && variables[i] != null; i++) {
				variableCondition(sql, variables[i]);
			}
		}
		return sql.toString();
	}

	private void variableCondition(StringBuilder sql, VariableListForm form) {
		String name = form.getVarName();
		String value = StringUtils.trimToNull(form.getVarValue());
		String value2 = StringUtils.trimToNull(form.getVarValue2());
		// The name becomes a column in the SQL, so it must match SQL_NAME. A row with neither
		// value adds nothing.
		if (name == null || !SQL_NAME.matcher(name).matches() || (value == null && value2 == null)) {
			return;
		}
		String column = "i." + name;
		// The subtype is used in preference to the type when it is not blank; null for both gives
		// "", which falls to text matching.
		String type = StringUtils.defaultString(StringUtils.defaultIfBlank(form.getVarSubType(), form.getVarType()))
				.toUpperCase();
		String operator = StringUtils.trimToEmpty(form.getVarOperator());
		if (!OPERATORS.contains(operator)) {
			operator = "=";
		}
		// In range mode the operator is ignored, and each missing bound is simply left out.
		boolean range = "range".equalsIgnoreCase(form.getSearchMode()) || value2 != null;
		if (type.equals("INTEGER") || type.equals("FLOAT")) {
			String cast = "cast(" + column + " as double precision)";
			if (range) {
				compareNumber(sql, cast, ">=", value);
				compareNumber(sql, cast, "<=", value2);
			} else {
				compareNumber(sql, cast, operator, value);
			}
		} else if (type.equals("DATE") || type.equals("DATETIME")) {
			if (range) {
				compareTime(sql, column, ">=", value);
				compareTime(sql, column, "<=", value2);
			} else if (value != null && "=".equals(operator)) {
				Long from = parseTime(value);
				if (from != null) {
					sql.append(" and ").append(column).append(" >= ? and ").append(column).append(" < ?");
					params.add(new Timestamp(from));
					params.add(new Timestamp(from + (hasTime(value) ? 60 * 1000 : DAY)));
				}
			} else {
				compareTime(sql, column, operator, value);
			}
		} else if (type.equals("BOOLEAN")) {
			if (value != null) {
				// The column is compared as text against "true" or "false".
				sql.append(" and cast(").append(column).append(" as varchar) = ?");
				params.add(isOn(value) ? "true" : "false");
			}
		} else if (range) {
			if (value != null) {
				sql.append(" and cast(").append(column).append(" as varchar) >= ?");
				params.add(value);
			}
			if (value2 != null) {
				sql.append(" and cast(").append(column).append(" as varchar) <= ?");
				params.add(value2);
			}
		} else if (value != null) {
			text(sql, "cast(" + column + " as varchar)", value);
		}
	}

	/**
	 * A comma counts as a decimal point, so "1,5" binds 1.5. A value that is not a number throws
	 * NumberFormatException, which ends the whole count or rows call.
	 */
	private void compareNumber(StringBuilder sql, String column, String operator, String value) {
		if (value == null) {
			return;
		}
		String number = value.replace(",", ".");
		if (!NumberUtils.isCreatable(number)) {
			throw new NumberFormatException("Zmienna " + value + " posiada niepoprawny format");
		}
		sql.append(" and ").append(column).append(' ').append(operator).append(" ?");
		params.add(new BigDecimal(number).doubleValue());
	}

	private void compareTime(StringBuilder sql, String column, String operator, String value) {
		Long time = value == null ? null : parseTime(value);
		if (time != null) {
			// Only "<" and "<=" are widened: "<= day" then takes in that day up to 23:59:59.999.
			// Index columns get a Timestamp, not milliseconds.
			if (operator.startsWith("<") && !hasTime(value)) {
				time += DAY - 1;
			}
			sql.append(" and ").append(column).append(' ').append(operator).append(" ?");
			params.add(new Timestamp(time));
		}
	}

	private void equal(StringBuilder sql, String column, String value) {
		if (value != null) {
			sql.append(" and ").append(column).append(" = ?");
			params.add(value);
		}
	}

	/** An exact value, or with "*" a case-insensitive pattern. */
	private void text(StringBuilder sql, String column, String value) {
		// "Ab*" becomes lower(column) like lower('Ab%'); "Ab" without a star is compared exactly,
		// keeping its case.
		if (StringUtils.isBlank(value)) {
			return;
		}
		String trimmed = value.trim();
		if (trimmed.contains("*")) {
			sql.append(" and lower(").append(column).append(") like lower(?)");
			params.add(like(trimmed));
		} else {
			sql.append(" and ").append(column).append(" = ?");
			params.add(trimmed);
		}
	}

	/** A state name, or with "*" the states that start with the text. */
	private void state(StringBuilder sql, String column, String value) {
		if (StringUtils.isBlank(value)) {
			return;
		}
		String trimmed = value.trim();
		if (trimmed.contains("*")) {
			sql.append(" and ").append(column).append(" like ?");
			// Every "*" is removed and one "%" is appended, so "*Run" and "Run*" both become the
			// prefix match "Run%", with case kept.
			params.add(trimmed.replace("*", "").replace("%", "\\%").replace("_", "\\_") + "%");
		} else {
			sql.append(" and ").append(column).append(" = ?");
			params.add(trimmed);
		}
	}

	/** A bound on an engine time (milliseconds); an upper bound given as a day takes in that whole day. */
	private void time(StringBuilder sql, String column, String value, boolean upper) {
		if (StringUtils.isBlank(value)) {
			return;
		}
		Long time = parseTime(value);
		if (time == null) {
			return;
		}
		// For example, a day alone gives its midnight plus 86,399,999 ms.
		if (upper && !hasTime(value)) {
			time += DAY - 1;
		}
		sql.append(" and ").append(column).append(upper ? " <= ?" : " >= ?");
		// Engine columns hold milliseconds, so a Long is bound here, not a Timestamp.
		params.add(time);
	}

	private static String like(String value) {
		// Literal "%" and "_" are escaped with a backslash before "*" turns into "%"; for example,
		// "a_b*" gives "a\_b%".
		return value.trim().replace("%", "\\%").replace("_", "\\_").replace('*', '%');
	}

	/**
	 * A colon is taken to mean the text carries a time of day.
	 */
	private static boolean hasTime(String value) {
		return value.trim().contains(":");
	}

	@SuppressWarnings("deprecation")
	static Long parseTime(String value) {
		try {
			// CoreTools.formatDateString rewrites "yyyy-MM-dd[ HH:mm[:ss]]" for the deprecated
			// Date.parse, which reads it in the local time zone. A text it cannot read gives null
			// instead of an exception.
			return Date.parse(CoreTools.formatDateString(value.trim()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean tableExists(Connection connection, String table) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		// The lower-cased name is looked up in every catalog and schema; any matching row counts.
		try (ResultSet rs = metaData.getTables(null, null, table.toLowerCase(), null)) {
			return rs.next();
		}
	}
}
