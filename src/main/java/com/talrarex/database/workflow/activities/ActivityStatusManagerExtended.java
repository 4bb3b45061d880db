/*
 * Records and reads the history of acceptance attempts, with one ActivityStatus row per attempt.
 * startAcceptance saves a PROCESSING row, and finishAcceptance must later receive that same object
 * to set the final type, the elapsed time and the message; WfActivityManager.acceptActivity pairs
 * them this way. Lookups for one activity go through Hibernate queries ordered by id. The per-user
 * lists and counts build JDBC SQL from CURRENT plus typeFilter, so the placeholders and the args
 * list must stay in step.
 */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;

/**
 * The acceptance statuses of activities (table pm_activity_statuses). The current status of an
 * activity is its newest row.
 */
public class ActivityStatusManagerExtended {

	/** Sortable properties of ActivityStatusExtended and their columns. */
	private static final Map<String, String> SORT_COLUMNS = new HashMap<>();

	static {
		// Keys are the property names a caller may pass as sortProperty, and values are the SQL
		// expressions written into ORDER BY, so only these mapped columns reach the SQL text.
		// typeAsEnum sorts by the same string column as type.
		SORT_COLUMNS.put("createDate", "s.createdate");
		SORT_COLUMNS.put("type", "s.type");
		SORT_COLUMNS.put("typeAsEnum", "s.type");
		SORT_COLUMNS.put("acceptanceTime", "s.acceptancetime");
		SORT_COLUMNS.put("message", "s.message");
		SORT_COLUMNS.put("processId", "s.processid");
		SORT_COLUMNS.put("activityId", "s.activityid");
		SORT_COLUMNS.put("processName", "p.name");
		SORT_COLUMNS.put("activityName", "a.name");
	}

	/**
	 * The correlated subquery keeps only the highest id per process and activity. The single ? is
	 * the user name, so an activity whose newest row belongs to another user is left out for this
	 * user. The LEFT JOINs keep statuses whose process or activity row is missing, with null
	 * names.
	 */
	private static final String CURRENT = " FROM pm_activity_statuses s"
			+ " LEFT JOIN processes p ON p.id = s.processid LEFT JOIN activities a ON a.id = s.activityid"
			+ " WHERE s.username = ? AND s.id = (SELECT max(s2.id) FROM pm_activity_statuses s2"
			+ " WHERE s2.processid = s.processid AND s2.activityid = s.activityid)";

	/**
	 * Matches the length of the message column.
	 */
	private static final int MESSAGE_LENGTH = 4000;

	/** The newest status of the activity, or null when it was never accepted here. */
	public static ActivityStatus getActivityCurrentStatus(String processId, String activityId) {
		// Ordering by id desc with setMaxResults(1) lets uniqueResult return the newest row
		// instead of failing when several exist; no rows gives null.
		return TransactionWrapper.get().doInHibernateTransaction((Session session) -> session
				.createQuery("from ActivityStatus where processId = :processId and activityId = :activityId order by id desc",
						ActivityStatus.class)
				.setParameter("processId", processId).setParameter("activityId", activityId).setMaxResults(1)
				.uniqueResult());
	}

	/** Every status of the activity, oldest first (a modifiable list). */
	public static List<ActivityStatus> getActivityStatuses(String processId, String activityId) {
		// The query result is copied into an ArrayList so the caller can change it.
		return new ArrayList<>(TransactionWrapper.get().doInHibernateTransaction((Session session) -> session
				.createQuery("from ActivityStatus where processId = :processId and activityId = :activityId order by id",
						ActivityStatus.class)
				.setParameter("processId", processId).setParameter("activityId", activityId).list()));
	}

	/** A page of the current statuses of the activities the user accepted. */
	public static List<ActivityStatusExtended> getAllActivitiesCurrentStatusWithNames(String userName, Integer firstResult,
			Integer maxResults, String sortProperty, boolean ascending) {
		// A null types array adds no type filter.
		return getActivitiesCurrentStatusWithNames(userName, null, firstResult, maxResults, sortProperty, ascending);
	}

	/** As getAllActivitiesCurrentStatusWithNames, only the activities whose current status is of the given types. */
	public static List<ActivityStatusExtended> getActivitiesCurrentStatusWithNames(String userName, ActivityStatusType[] types,
			Integer firstResult, Integer maxResults, String sortProperty, boolean ascending) {
		List<Object> args = new ArrayList<>();
		// The order of the selected columns fixes the indexes 1 to 10 read below.
		StringBuilder sql = new StringBuilder("SELECT s.id, s.processid, s.activityid, s.username, s.type, s.createdate,"
				+ " s.acceptancetime, s.message, p.name, a.name").append(CURRENT).append(typeFilter(userName, types, args));
		// A null or unknown sortProperty falls back to s.createdate; for example, "processName"
		// sorts by p.name.
		String column = SORT_COLUMNS.getOrDefault(StringUtils.defaultString(sortProperty), "s.createdate");
		// s.id breaks ties so that pages neither overlap nor skip rows.
		sql.append(" ORDER BY ").append(column).append(ascending ? " ASC" : " DESC").append(", s.id");
		// These values are added to args after typeFilter's, so for user u, types {A, B},
		// maxResults 20 and firstResult 40 the args are [u, A, B, 20, 40].
		if (maxResults != null) {
			sql.append(" LIMIT ?");
			args.add(maxResults);
		}
		// A firstResult of null or 0 adds no OFFSET.
		if (firstResult != null && firstResult > 0) {
			sql.append(" OFFSET ?");
			args.add(firstResult);
		}
		return TransactionWrapper.get().doInJdbcConnection((Connection connection) -> {
			List<ActivityStatusExtended> statuses = new ArrayList<>();
			try (PreparedStatement statement = prepare(connection, sql.toString(), args); ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					ActivityStatusExtended status = new ActivityStatusExtended();
					status.setId(rs.getLong(1));
					status.setProcessId(rs.getString(2));
					status.setActivityId(rs.getString(3));
					status.setUserName(rs.getString(4));
					status.setType(rs.getString(5));
					status.setCreateDate(new Date(rs.getTimestamp(6).getTime()));
					status.setAcceptanceTime(rs.getLong(7));
					status.setMessage(rs.getString(8));
					// These names are null when the LEFT JOIN finds no process or activity with
					// that id.
					status.setProcessName(rs.getString(9));
					status.setActivityName(rs.getString(10));
					statuses.add(status);
				}
			}
			return statuses;
		});
	}

	public static Long countAllActivitiesCurrentStatus(String userName) {
		return countActivitiesCurrentStatus(userName, null);
	}

	/**
	 * Uses the same CURRENT and typeFilter as the list, so the total matches the rows it pages for
	 * the same user and types.
	 */
	public static Long countActivitiesCurrentStatus(String userName, ActivityStatusType[] types) {
		List<Object> args = new ArrayList<>();
		String sql = "SELECT count(*)" + CURRENT + typeFilter(userName, types, args);
		return TransactionWrapper.get().doInJdbcConnection((Connection connection) -> {
			try (PreparedStatement statement = prepare(connection, sql, args); ResultSet rs = statement.executeQuery()) {
				// count(*) returns exactly one row, so the result of next() is not checked.
				rs.next();
				return rs.getLong(1);
			}
		});
	}

	/** Records that the user starts accepting the activity (status PROCESSING). */
	public static ActivityStatus startAcceptance(String processId, String activityId, String userName) {
		// acceptanceTime keeps its default of 0 until finishAcceptance computes it from this
		// createDate.
		ActivityStatus status = new ActivityStatus();
		status.setProcessId(processId);
		status.setActivityId(activityId);
		status.setUserName(userName);
		status.setType(ActivityStatusType.PROCESSING.name());
		status.setCreateDate(new Date());
		// With IDENTITY ids the save assigns the id at once, and finishAcceptance's update needs
		// that id.
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			session.save(status);
		});
		return status;
	}

	/** Ends the acceptance with SUCCESSFUL or FAILED (and the error message). */
	public static void finishAcceptance(ActivityStatus status, ActivityStatusType type, String message) {
		status.setType(type.name());
		// Elapsed milliseconds since startAcceptance; for example, created at 10000 and finished
		// at 12500 gives 2500.
		status.setAcceptanceTime(System.currentTimeMillis() - status.getCreateDate().getTime());
		// Longer messages are cut to 3997 characters plus "...", and a null message stays null.
		status.setMessage(StringUtils.abbreviate(message, MESSAGE_LENGTH));
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			session.update(status);
		});
	}

	/**
	 * userName is always added first, filling CURRENT's placeholder, followed by one ? per type.
	 * For example, {SUCCESSFUL, FAILED} gives " AND s.type IN (?, ?)" with args [user,
	 * "SUCCESSFUL", "FAILED"].
	 */
	private static String typeFilter(String userName, ActivityStatusType[] types, List<Object> args) {
		args.add(userName);
		if (types == null || types.length == 0) {
			return "";
		}
		StringBuilder filter = new StringBuilder(" AND s.type IN (");
		for (int i = 0; i < types.length; i++) {
			filter.append(i == 0 ? "?" : ", ?");
			args.add(types[i].name());
		}
		return filter.append(')').toString();
	}

	/**
	 * Binds args to the placeholders in list order, starting at index 1; the callers close the
	 * statement with try-with-resources.
	 */
	private static PreparedStatement prepare(Connection connection, String sql, List<Object> args) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			statement.setObject(i + 1, args.get(i));
		}
		return statement;
	}
}
