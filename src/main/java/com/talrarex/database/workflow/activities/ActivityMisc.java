package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The open activities assigned to a user, read from the engine's tables. Each row is a map with
 * procid, procname, procdescr, activid, actname, actstarttime (Long, ms), packageid,
 * processdefinitionid and activitydefinitionid.
 */
public class ActivityMisc {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final String SELECT = "SELECT p.id AS procid, p.name AS procname, p.description AS procdescr,"
			+ " a.id AS activid, a.name AS actname, a.activated AS actstarttime, d.packageid AS packageid,"
			+ " d.processdefinitionid AS processdefinitionid, a.activitydefinitionid AS activitydefinitionid";

	private static final String FROM = " FROM assignmentstable ast JOIN activities a ON a.objectid = ast.activity"
			+ " JOIN processes p ON p.objectid = a.process JOIN processdefinitions d ON d.objectid = p.processdefinition"
			+ " WHERE ast.resourceid = ?";

	/** Open: running or not yet accepted. */
	private static final String OPEN = " AND a.state IN (1000001, 1000003)";

	/** New: not yet accepted. */
	private static final String NEW = " AND a.state = 1000003";

	public static int countActivitiesAssignedToUser(String userName) {
		return countActivitiesAssignedToUser(userName, 0, null, null);
	}

	/**
	 * The number of open activities of the user; a startDate above 0 keeps those activated on that
	 * day, non-blank definition Ids those of the definitions.
	 */
	public static int countActivitiesAssignedToUser(String userName, long startDate, String processDefId, String activityDefId) {
		List<Object> args = new ArrayList<>();
		String sql = "SELECT count(*)" + FROM + OPEN + filters(userName, startDate, processDefId, activityDefId, args);
		return count(sql, args);
	}

	/**
	 * A page of the open activities of the user (filtered as in countActivitiesAssignedToUser),
	 * ordered by orderBy (an ORDER BY clause over the row keys, or empty).
	 */
	public static List<Map<String, Object>> getActivitiesAssignedToUser(String userName, String orderBy, int offset, int limit,
			long startDate, String processDefId, String activityDefId) {
		List<Object> args = new ArrayList<>();
		String sql = SELECT + FROM + OPEN + filters(userName, startDate, processDefId, activityDefId, args);
		return list(sql, orderBy, offset, limit, args);
	}

	public static int countNewActivitiesAssignedToUser(String userName) {
		List<Object> args = new ArrayList<>();
		args.add(userName);
		return count("SELECT count(*)" + FROM + NEW, args);
	}

	/** A page of the user's activities that nobody has accepted yet. */
	public static List<Map<String, Object>> getNewActivitiesAssignedToUser(String userName, String orderBy, int offset, int limit) {
		List<Object> args = new ArrayList<>();
		args.add(userName);
		return list(SELECT + FROM + NEW, orderBy, offset, limit, args);
	}

	private static String filters(String userName, long startDate, String processDefId, String activityDefId, List<Object> args) {
		StringBuilder filter = new StringBuilder();
		args.add(userName);
		if (startDate > 0) {
			filter.append(" AND a.activated >= ? AND a.activated < ?");
			args.add(startDate);
			args.add(startDate + DAY);
		}
		if (StringUtils.isNotBlank(processDefId)) {
			filter.append(" AND d.processdefinitionid = ?");
			args.add(processDefId);
		}
		if (StringUtils.isNotBlank(activityDefId)) {
			filter.append(" AND a.activitydefinitionid = ?");
			args.add(activityDefId);
		}
		return filter.toString();
	}

	private static int count(String sql, List<Object> args) {
		return TransactionWrapper.get().doInJdbcConnection((Connection connection) -> {
			try (PreparedStatement statement = prepare(connection, sql, args); ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		});
	}

	private static List<Map<String, Object>> list(String sql, String orderBy, int offset, int limit, List<Object> args) {
		StringBuilder query = new StringBuilder(sql).append(StringUtils.defaultString(orderBy));
		if (limit > 0) {
			query.append(" LIMIT ?");
			args.add(limit);
		}
		if (offset > 0) {
			query.append(" OFFSET ?");
			args.add(offset);
		}
		return TransactionWrapper.get().doInJdbcConnection((Connection connection) -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			try (PreparedStatement statement = prepare(connection, query.toString(), args); ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		});
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> args) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			statement.setObject(i + 1, args.get(i));
		}
		return statement;
	}
}
