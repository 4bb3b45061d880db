/*
 * Builds and runs the SQL for a user's open and finished task lists with Spring's named-parameter
 * JDBC. Each list method composes one WHERE suffix from the filter helpers, which also register
 * their parameters in a shared parameter source. That suffix is used for both the count and the
 * page query, so the total matches the rows paged through. Rows become UserActivity or
 * FinishedUserActivity through fill, by column position, and open rows then get their assignees
 * from a second query.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.UserActivity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The SQL behind the task lists of a user: open activities assigned to the user (by list) and the
 * activities the user accepted (by the outcome of the acceptance).
 */
@Component
class UserActivitiesQueries {

	/**
	 * An activity qualifies when the user has an assignment row for it and it has either no
	 * resource or the user as its resource; the state filter is appended after this.
	 */
	private static final String OPEN_FROM = " FROM activities a JOIN processes p ON p.objectid = a.process"
			+ " JOIN processdefinitions d ON d.objectid = p.processdefinition"
			+ " WHERE a.objectid IN (SELECT s.activity FROM assignmentstable s WHERE s.resourceid = :user)"
			+ " AND (a.resourceid IS NULL OR a.resourceid = :user)";

	/**
	 * Column order is fixed: fill reads positions 1 to 10, and the ORDER BY tie breaker 2 refers
	 * to a.id.
	 */
	private static final String OPEN_COLUMNS = "SELECT p.id, a.id, a.activitydefinitionid, d.processdefinitionid, d.packageid,"
			+ " p.name, p.description, a.name, a.activated, a.state";

	/**
	 * Only the newest status row of each process and activity (the largest id) is kept, and only
	 * if it belongs to the user: if rows 5 (user A) and 9 (user B) exist, A's list omits the
	 * activity. The LEFT JOIN keeps rows whose activity row is gone, leaving the a columns null.
	 */
	private static final String FINISHED_FROM = " FROM pm_activity_statuses st JOIN processes p ON p.id = st.processid"
			+ " JOIN processdefinitions d ON d.objectid = p.processdefinition LEFT JOIN activities a ON a.id = st.activityid"
			+ " WHERE st.username = :user AND st.id = (SELECT max(s2.id) FROM pm_activity_statuses s2"
			+ " WHERE s2.processid = st.processid AND s2.activityid = st.activityid)";

	/**
	 * Positions 1 to 10 match OPEN_COLUMNS, so fill serves both queries; 11 and 12 are read only
	 * by finished.
	 */
	private static final String FINISHED_COLUMNS = "SELECT p.id, st.activityid, a.activitydefinitionid, d.processdefinitionid,"
			+ " d.packageid, p.name, p.description, a.name, st.createdate, a.state, st.type, st.message";

	@Autowired
	private DataSource dataSource;

	/**
	 * Runs the count before the page query; the count ignores start and limit, so total is the
	 * full size of the filtered list.
	 */
	CountedResult<UserActivity> open(OpenUserActivityState list, String userName, List<String> processDefIds,
			Integer start, Integer limit, String sortBy, SortDirection direction) {
		MapSqlParameterSource args = new MapSqlParameterSource("user", userName);
		// Both filters add their parameters to args, so this must be built before count and query
		// use it.
		String where = openFilter(list, args) + processFilter(processDefIds, args);
		long total = count("SELECT count(*)" + OPEN_FROM + where, args);
		String sql = OPEN_COLUMNS + OPEN_FROM + where + order(sortBy, direction, "a.activated") + page(start, limit, args);
		List<UserActivity> activities = jdbc().query(sql, args, (rs, i) -> fill(new UserActivity(), rs));
		// Assignees are filled in afterwards with one query for the whole page, not one per row.
		addAssignees(activities);
		return new CountedResult<>(total, activities);
	}

	/**
	 * Same filters as open, without sorting or paging.
	 */
	Long countOpen(OpenUserActivityState list, String userName, List<String> processDefIds) {
		MapSqlParameterSource args = new MapSqlParameterSource("user", userName);
		return count("SELECT count(*)" + OPEN_FROM + openFilter(list, args) + processFilter(processDefIds, args), args);
	}

	/**
	 * Distinct definitions among the list's rows, with no process filter, so every definition
	 * present in the list is returned.
	 */
	List<String> openProcessDefIds(OpenUserActivityState list, String userName) {
		MapSqlParameterSource args = new MapSqlParameterSource("user", userName);
		return jdbc().queryForList("SELECT DISTINCT d.processdefinitionid" + OPEN_FROM + openFilter(list, args), args,
				String.class);
	}

	/** type null: every outcome. */
	CountedResult<FinishedUserActivity> finished(ActivityStatusType type, String userName, List<String> processDefIds,
			Integer start, Integer limit, String sortBy, SortDirection direction) {
		MapSqlParameterSource args = new MapSqlParameterSource("user", userName);
		String where = typeFilter(type, args) + processFilter(processDefIds, args);
		long total = count("SELECT count(*)" + FINISHED_FROM + where, args);
		String sql = FINISHED_COLUMNS + FINISHED_FROM + where + order(sortBy, direction, "st.createdate") + page(start, limit, args);
		List<FinishedUserActivity> activities = jdbc().query(sql, args, (rs, i) -> {
			FinishedUserActivity activity = fill(new FinishedUserActivity(), rs);
			// createActivityStatus parses the stored type text from column 11; column 12 is the
			// message.
			activity.setStatusType(ActivityStatusType.createActivityStatus(rs.getString(11)));
			activity.setMessage(rs.getString(12));
			return activity;
		});
		return new CountedResult<>(total, activities);
	}

	Long countFinished(ActivityStatusType type, String userName, List<String> processDefIds) {
		MapSqlParameterSource args = new MapSqlParameterSource("user", userName);
		return count("SELECT count(*)" + FINISHED_FROM + typeFilter(type, args) + processFilter(processDefIds, args), args);
	}

	List<String> finishedProcessDefIds(ActivityStatusType type, String userName) {
		MapSqlParameterSource args = new MapSqlParameterSource("user", userName);
		return jdbc().queryForList("SELECT DISTINCT d.processdefinitionid" + FINISHED_FROM + typeFilter(type, args), args,
				String.class);
	}

	/**
	 * A null list throws NullPointerException at the switch, as Java does for a switch on a null
	 * enum. Any constant not named below falls to the default, which takes both state values used
	 * by NEW and RUNNING.
	 */
	private static String openFilter(OpenUserActivityState list, MapSqlParameterSource args) {
		switch (list) {
			case NEW:
				return " AND a.state = 1000003";
			case RUNNING:
				return " AND a.state = 1000001";
			case WAITING_TO_START:
				return " AND a.state = 1000005";
			case IN_SUBSTITUTION:
				// Reuses the :user parameter, so only activities whose substitution targets this
				// user count.
				return " AND a.state IN (1000001, 1000003) AND EXISTS (SELECT 1 FROM pm_delegated_activities da"
						+ " WHERE da.activity_id = a.id AND da.delegated_user = :user AND da.transfer_type = 'SUBSTITUTION')";
			case EXCEEDED_DEADLINE:
				// Only this branch adds a parameter, and it is added once per call, so the count
				// and page queries of one open call compare against the same instant in
				// milliseconds.
				args.addValue("now", System.currentTimeMillis());
				return " AND a.state IN (1000001, 1000003) AND ((a.limittime IS NOT NULL AND a.limittime < :now)"
						+ " OR EXISTS (SELECT 1 FROM deadlines dl WHERE dl.activity = a.objectid AND dl.timelimit < :now))";
			default:
				return " AND a.state IN (1000001, 1000003)";
		}
	}

	/**
	 * A null type adds no condition, so every outcome is listed; otherwise st.type must equal the
	 * constant name.
	 */
	private static String typeFilter(ActivityStatusType type, MapSqlParameterSource args) {
		if (type == null) {
			return "";
		}
		args.addValue("type", type.name());
		return " AND st.type = :type";
	}

	/**
	 * A null or empty list adds no condition, so all definitions pass; the template expands a
	 * non-empty list into one placeholder per element.
	 */
	private static String processFilter(List<String> processDefIds, MapSqlParameterSource args) {
		if (CollectionUtils.isEmpty(processDefIds)) {
			return "";
		}
		args.addValue("processDefIds", processDefIds);
		return " AND d.processdefinitionid IN (:processDefIds)";
	}

	/** Only known properties are sorted by; others sort by the date. */
	private static String order(String sortBy, SortDirection direction, String dateColumn) {
		// The map limits sortBy to known names, so caller text is never placed in the SQL; null or
		// unknown keys fall back to dateColumn.
		Map<String, String> columns = new HashMap<>();
		columns.put("activityDate", dateColumn);
		columns.put("processName", "p.name");
		columns.put("processDescription", "p.description");
		columns.put("activityName", "a.name");
		String column = columns.getOrDefault(sortBy, dateColumn);
		// Example: processName with ASC gives " ORDER BY p.name ASC, p.id, 2". Any other
		// direction, including null, sorts descending, and p.id and column 2 fix the order of rows
		// with equal sort values.
		return " ORDER BY " + column + (direction == SortDirection.ASC ? " ASC" : " DESC") + ", p.id, 2";
	}

	/**
	 * A null or non-positive limit or start is left out: limit 20 and start 40 give " LIMIT :limit
	 * OFFSET :start", while limit 0 and start 40 give only " OFFSET :start".
	 */
	private static String page(Integer start, Integer limit, MapSqlParameterSource args) {
		StringBuilder page = new StringBuilder();
		if (limit != null && limit > 0) {
			page.append(" LIMIT :limit");
			args.addValue("limit", limit);
		}
		if (start != null && start > 0) {
			page.append(" OFFSET :start");
			args.addValue("start", start);
		}
		return page.toString();
	}

	/**
	 * Reads by position, so both select lists must keep the order of their first ten columns.
	 */
	private static <T extends UserActivity> T fill(T activity, ResultSet rs) throws SQLException {
		activity.setProcessId(rs.getString(1));
		activity.setActivityId(rs.getString(2));
		activity.setActivityDefId(rs.getString(3));
		activity.setProcessDefId(rs.getString(4));
		activity.setPackageId(rs.getString(5));
		activity.setProcessName(rs.getString(6));
		activity.setProcessDescription(rs.getString(7));
		activity.setActivityName(rs.getString(8));
		// The activation or status date may come back as milliseconds or as a date; anything else,
		// including null, becomes a null date.
		Object date = rs.getObject(9);
		activity.setActivityDate(date instanceof Number ? new Date(((Number) date).longValue())
				: date instanceof Date ? new Date(((Date) date).getTime()) : null);
		// getLong returns 0 for SQL NULL, so wasNull decides; the finished query's LEFT JOIN
		// yields NULL here when the activity row is missing.
		long state = rs.getLong(10);
		activity.setState(rs.wasNull() ? null : ActivityState.getState(state));
		return activity;
	}

	private void addAssignees(List<UserActivity> activities) {
		// An empty page returns early, which also avoids an empty IN list.
		if (activities.isEmpty()) {
			return;
		}
		// If two rows share an activity id, the later one replaces the earlier in the map, and
		// only it receives assignees.
		Map<String, UserActivity> byId = new HashMap<>();
		activities.forEach(activity -> byId.put(activity.getActivityId(), activity));
		// ORDER BY objectid keeps each activity's assignees in the order of their assignment rows.
		jdbc().query("SELECT activityid, resourceid FROM assignmentstable WHERE activityid IN (:ids) ORDER BY objectid",
				new MapSqlParameterSource("ids", byId.keySet()),
				rs -> {
					byId.get(rs.getString(1)).getAssignees().add(rs.getString(2));
				});
	}

	private long count(String sql, MapSqlParameterSource args) {
		Long count = jdbc().queryForObject(sql, args, Long.class);
		// A null result counts as 0.
		return count == null ? 0 : count;
	}

	private NamedParameterJdbcTemplate jdbc() {
		// A new template is built on each call, always over the one injected DataSource.
		return new NamedParameterJdbcTemplate(dataSource);
	}
}
