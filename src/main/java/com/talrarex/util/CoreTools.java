package com.talrarex.util;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Small shared helpers of the search views and process tables.
 */
public final class CoreTools {

	private static final Logger log = Logger.getLogger(CoreTools.class);

	private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?.*");

	private CoreTools() {
	}

	/**
	 * "yyyy-MM-dd[ HH:mm[:ss]]" as "yyyy/MM/dd HH:mm:ss", the form Date.parse reads; other texts stay as they are.
	 */
	public static String formatDateString(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = DATE.matcher(value.trim());
		if (!m.matches()) {
			return value;
		}
		return String.format("%s/%s/%s %s:%s:%s", m.group(1), m.group(2), m.group(3),
				m.group(4) != null ? m.group(4) : "00", m.group(5) != null ? m.group(5) : "00",
				m.group(6) != null ? m.group(6) : "00");
	}

	public static UserSearchViewTable getUserSearchView(String viewId) {
		return new DBManagement().getUserSearchView(viewId);
	}

	public static boolean isSearchViewShareExists(String viewId, String shareUserId, boolean isGroup) {
		return new DBManagement().isSearchViewShareExists(viewId, shareUserId, String.valueOf(isGroup));
	}

	public static ArrayList<AdvanceSearchVariableTable> getAllAdvanceSearchVariableInView(String viewId) {
		return new DBManagement().GetAllAdvanceSearchVariableInView(viewId);
	}

	public static AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(String name, String viewId) {
		return new DBManagement().getAdvanceSearchVariableByNameAndViewId(name, viewId);
	}

	/**
	 * The views the user may run: own, public and shared with the user or one of the user's groups.
	 */
	public static ArrayList<UserSearchViewTable> getAvailableViewsForUser(String userName) {
		DBManagement dbManagement = new DBManagement();
		Map<Long, UserSearchViewTable> views = new LinkedHashMap<>();
		for (UserSearchViewTable view : dbManagement.GetAllUserSearchViewsForUser(userName)) {
			views.put(view.getId(), view);
		}
		for (UserSearchViewTable view : dbManagement.GetAllUserSearchViewsForUserWithType(userName, "public")) {
			views.putIfAbsent(view.getId(), view);
		}
		return new ArrayList<>(views.values());
	}

	/**
	 * Runs a count query that the advanced search left behind; 0 when it cannot be run.
	 */
	public static long getSizeAdavanceProcessSearch(String countQuery) {
		if (countQuery == null || countQuery.trim().isEmpty()) {
			return 0;
		}
		try {
			return TransactionWrapper.get().doInJdbcConnection(connection -> {
				List<Object> parameters = DBManagement.getCountQueryParameters(countQuery);
				try (PreparedStatement statement = connection.prepareStatement(countQuery)) {
					if (parameters != null) {
						for (int i = 0; i < parameters.size(); i++) {
							statement.setObject(i + 1, parameters.get(i));
						}
					}
					try (ResultSet rs = statement.executeQuery()) {
						return rs.next() ? rs.getLong(1) : 0L;
					}
				}
			});
		} catch (Exception e) {
			log.error("Count query failed: " + countQuery, e);
			return 0;
		}
	}

	/**
	 * The index table (pm_idx000...) that holds the variable values of processes of the definition.
	 */
	public static String GetProcessTypesTable(String procDefId) {
		return DBUtils.getProcessTypesTable(procDefId);
	}

	/**
	 * Removes the index row of a process whose creation failed.
	 */
	public static void rollbackPmIdxData(String processId, String pmIdxTable) {
		if (processId == null || pmIdxTable == null || !SQL_NAME.matcher(pmIdxTable).matches()) {
			return;
		}
		try {
			TransactionWrapper.get().doInJdbcConnection(connection -> {
				try (PreparedStatement statement = connection
						.prepareStatement("delete from " + pmIdxTable + " where processid = ?")) {
					statement.setString(1, processId);
					statement.executeUpdate();
				}
			});
		} catch (Exception e) {
			log.error("Cannot remove index data of process " + processId + " from " + pmIdxTable, e);
		}
	}
}
