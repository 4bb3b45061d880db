/*
 * Gives the Struts actions their data: saved search views with their variables and shares,
 * reports, calendar shares, notifications, comments, domains, templates and the document-class
 * model, through HQL run by the list, first, execute, save and update helpers inside
 * TransactionWrapper transactions. Document and process searches instead build SQL text over JDBC
 * connections; values are bound as parameters, and only names that pass SQL_NAME, fixed column
 * maps or numeric ids enter the text. AdavanceProcessSearch keeps the parameters of the count
 * query it hands back, so getSizeAdavanceProcessSearch can later run that same query with the same
 * bindings.
 */
package com.talrarex.database;

import com.google.common.collect.MapMaker;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.servlet.packages.filter.ListFilter;
import com.talrarex.servlet.packages.filter.SimpleFilter;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.reports.ReportExecutor;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.standin.Tx;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;

/**
 * The legacy data access of the Struts actions: search views, reports, shares, notifications, comments, document
 * classes, indexes and actions, domains, document search in the index tables pm_idx000<docClassId> and process
 * search over the workflow engine's tables and the process index tables pm_idx_<processDefId>.
 */
public class DBManagement {

	public static final Logger log = Logger.getLogger(DBManagement.class);

	/**
	 * Patterns for SimpleDateFormat; formatIndexValue uses the date-time and the date-only
	 * patterns.
	 */
	public static final String CONST_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String CONST_ONLYDATEFORMAT = "yyyy-MM-dd";
	public static final String CONST_TIMEFORMAT = "HH:mm:ss";

	// column names that may be put into SQL text (variable ids, sort columns)
	private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** Parameters of the count queries handed out, by the identity of the query String (weakly held). */
	private static final Map<String, List<Object>> COUNT_QUERY_PARAMETERS = new MapMaker().weakKeys().makeMap();

	/**
	 * The class has no instance fields, so every instance, whichever constructor made it, behaves
	 * the same.
	 */
	public DBManagement() {
	}

	/**
	 * The request is not needed by any query; the constructor stays for its callers.
	 */
	public DBManagement(HttpServletRequest request) {
	}

	// ---------------------------------------------------------------- connections

	/**
	 * A connection of the data source; the caller closes it with CloseConnection.
	 */
	public static Connection ConnectToDB() {
		// A failed connection is logged and rethrown unchecked, so callers never get null back.
		try {
			return DataSourceFactory.getDataSource().getConnection();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new IllegalStateException("Cannot connect to the database", e);
		}
	}

	public static void CloseConnection(Connection connection) {
		// A null connection is ignored, so this can run in a finally block even when ConnectToDB
		// threw.
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			// A failure to close is only logged; the caller does not see it.
			log.error(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static <T> T inTx(TransactionWrapper.HibernateCallable<T> callable) {
		// The lambda receives the transaction's session. Results must be loaded inside it, which
		// is why list copies the query result into a new ArrayList before returning.
		return TransactionWrapper.get().doInHibernateTransaction(callable);
	}

	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> list(String hql, Object... params) {
		// The copy gives callers a mutable ArrayList. T is unchecked, so a wrong element type
		// shows up only when the caller reads an element.
		return inTx(session -> new ArrayList<T>(query(session, hql, params).list()));
	}

	@SuppressWarnings("unchecked")
	private static <T> T first(String hql, Object... params) {
		List<T> result = list(hql, params);
		// The whole result is loaded and only the first row kept; no limit is set, so the order by
		// in the HQL decides which row comes first.
		return result.isEmpty() ? null : result.get(0);
	}

	private static int execute(Session session, String hql, Object... params) {
		// Returns the number of rows changed or removed.
		return query(session, hql, params).executeUpdate();
	}

	private static int execute(String hql, Object... params) {
		return inTx(session -> execute(session, hql, params));
	}

	/**
	 * A query with named parameters given as name, value pairs.
	 */
	@SuppressWarnings("rawtypes")
	private static org.hibernate.query.Query query(Session session, String hql, Object... params) {
		org.hibernate.query.Query q = session.createQuery(hql);
		// params alternate name and value: ("user", "u1", "groups", list) sets :user and :groups.
		// The bound i + 1 < length drops a trailing name that has no value. A collection value
		// fills an "in (:name)" list.
		for (int i = 0; i + 1 < params.length; i += 2) {
			q.setParameter((String) params[i], params[i + 1]);
		}
		return q;
	}

	private static long save(Object entity) {
		// Returns the generated id; the cast assumes a numeric id, as the identity ids of these
		// tables are.
		return inTx(session -> ((Number) session.save(entity)).longValue());
	}

	private static void update(Object entity) {
		// Reattaches a detached entity and writes all its columns, so the entity must already
		// carry the id of an existing row.
		inTx(session -> {
			session.update(entity);
			return null;
		});
	}

	private static Long toLong(String id) {
		// Blank or non-numeric ids become null: " 42 " gives 42 and "abc" gives null. Callers
		// either return nothing on null or bind it, and a comparison with a bound null matches no
		// row.
		if (id == null || id.trim().isEmpty()) {
			return null;
		}
		try {
			return Long.valueOf(id.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static String sqlName(String name) {
		// Only names that SQL_NAME accepts may be pasted into SQL text. Anything else, including
		// null or a name containing a quote or a space, throws before a statement is built.
		if (name == null || !SQL_NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Not a column name: " + name);
		}
		return name;
	}

	/**
	 * The names of the groups that a user belongs to (engine's user and group tables).
	 */
	private static List<String> getGroupsOfUser(String userName) {
		// The groups are read on a JDBC connection of the wrapper. Callers add an empty name to
		// the returned list, so it has to be mutable.
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			return Authorization.GetGroups(connection, userName);
		});
	}

	private static List<Map<String, Object>> selectRows(Connection connection, String sql, List<Object> params)
			throws SQLException {
		// Each row becomes a map from the lower-cased column label to its value, in select order.
		// Lowering lets callers look up "username" or "idx0007" whatever case the driver reports.
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				// Parameters bind by position: list entry i goes to question mark i + 1, so the
				// list order must follow the order of the marks in the SQL.
				st.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static long selectCount(Connection connection, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				st.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = st.executeQuery()) {
				// An empty result counts as 0.
				return rs.next() ? rs.getLong(1) : 0L;
			}
		}
	}

	/**
	 * Binds a value to a typed column: dates as timestamps, texts untyped so that the database converts them to
	 * the column's type, other objects as their text.
	 */
	private static void setTyped(PreparedStatement st, int index, Object value) throws SQLException {
		if (value instanceof java.util.Date) {
			st.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) value).getTime()));
		} else if (value == null) {
			// A null value becomes SQL NULL without a type.
			st.setNull(index, java.sql.Types.NULL);
		} else if (value instanceof Number || value instanceof Boolean) {
			st.setObject(index, value);
		} else if (value instanceof String && ((String) value).isEmpty()) {
			// An empty text is written as NULL, so an empty form field clears a numeric or date
			// column instead of failing to convert.
			st.setNull(index, java.sql.Types.NULL);
		} else {
			// Types.OTHER sends the text untyped, so for example "12" can be stored into an
			// integer column and "true" into a boolean one, the database doing the conversion.
			st.setObject(index, String.valueOf(value), java.sql.Types.OTHER);
		}
	}

	private static boolean tableExists(Connection connection, String table) throws SQLException {
		DatabaseMetaData md = connection.getMetaData();
		// Catalogs may keep names in a different case from the one given, so the name is tried as
		// given, in lower case and in upper case; the first hit ends the search.
		for (String name : new String[] { table, table.toLowerCase(), table.toUpperCase() }) {
			try (ResultSet rs = md.getTables(null, null, name, null)) {
				if (rs.next()) {
					return true;
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- search views

	public UserSearchViewTable getUserSearchView(String viewId) {
		// A non-numeric view id gives null without a query.
		Long id = toLong(viewId);
		if (id == null) {
			return null;
		}
		return inTx(session -> session.get(UserSearchViewTable.class, id));
	}

	public long addUserSearchView(UserSearchViewTable view) {
		return save(view);
	}

	public long changeUserSearchView(UserSearchViewTable view) {
		update(view);
		// Returns the id the view already had; update does not change it.
		return view.getId();
	}

	public ArrayList<UserSearchViewTable> GetAllUserSearchViews() {
		return list("from UserSearchViewTable order by viewName");
	}

	/**
	 * "private": the user's private views; "public": the public views; "all" (or anything else): the user's views.
	 */
	public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserWithType(String userName, String type) {
		// Access level is compared in lower case, so "Public" and "PUBLIC" count. Public views
		// come from every owner, while "private" and any other type keep to the user's own views.
		if ("public".equalsIgnoreCase(type) || "private".equalsIgnoreCase(type)) {
			if ("public".equalsIgnoreCase(type)) {
				return list("from UserSearchViewTable where lower(accessLevel) = 'public' order by viewName");
			}
			return list("from UserSearchViewTable where userName = :user and lower(accessLevel) = 'private' "
					+ "order by viewName", "user", userName);
		}
		return list("from UserSearchViewTable where userName = :user order by viewName", "user", userName);
	}

	/**
	 * The views a user may use: own views and those shared with the user or one of the user's groups.
	 */
	public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUser(String userName) {
		// An empty name is added so the in (:groups) list is never empty, even for a user in no
		// group.
		List<String> groups = getGroupsOfUser(userName);
		groups.add("");
		// Own views always count. A share counts when it names the user and is not marked as a
		// group ("true" in any case), or when it is a group share naming one of the user's groups.
		return list("from UserSearchViewTable v where v.userName = :user or v.id in (select p.viewId from "
				+ "UserSearchViewProtectionTable p where (p.shareUserId = :user and (p.isGroup is null or "
				+ "lower(p.isGroup) <> 'true')) or (lower(p.isGroup) = 'true' and p.shareUserId in (:groups))) "
				+ "order by v.viewName",
				"user", userName, "groups", groups);
	}

	public ArrayList<UserSearchViewTable> GetAllUserSearchViewsForUserSource(String userName, String source) {
		ArrayList<UserSearchViewTable> result = new ArrayList<>();
		for (UserSearchViewTable view : GetAllUserSearchViewsForUser(userName)) {
			// A null source keeps every view; otherwise the source must match exactly, letter case
			// included.
			if (source == null || source.equals(view.getSource())) {
				result.add(view);
			}
		}
		return result;
	}

	/**
	 * Whether the user may use the view: own, public, or shared with the user or a group of the user; false without a
	 * view.
	 */
	public boolean CanUseUserSearchView(String userName, UserSearchViewTable view) {
		// userName must not be null, as it receives the equalsIgnoreCase call. String.valueOf
		// turns a null access level into "null", which is not public. The owner check here ignores
		// case, while the share query compares names exactly.
		return view != null && (userName.equalsIgnoreCase(view.getUserName())
				|| String.valueOf(view.getAccessLevel()).equalsIgnoreCase("public")
				|| CheckUserSearchViews(userName, String.valueOf(view.getId())));
	}

	/**
	 * Whether the user may use the view: own, or shared with the user or a group of the user.
	 */
	public boolean CheckUserSearchViews(String userName, String viewId) {
		Long id = toLong(viewId);
		if (id == null) {
			return false;
		}
		// The shared-view query is reused and its result scanned, so a public view that the user
		// neither owns nor has shared gives false here.
		for (UserSearchViewTable view : GetAllUserSearchViewsForUser(userName)) {
			if (id.equals(view.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All views whose name, description and owner contain the given texts (empty texts match all), any letter case.
	 */
	public ArrayList<UserSearchViewTable> FilterUserSearchViews(String viewName, String viewDescr, String owner) {
		// like() lowers each text and wraps it in %, and coalesce lets rows with a null column
		// still match the empty filter "%%". For example "Rep" matches a view named "Monthly
		// report".
		return list("from UserSearchViewTable where lower(coalesce(viewName, '')) like :name "
				+ "and lower(coalesce(viewDescr, '')) like :descr and lower(coalesce(userName, '')) like :owner "
				+ "order by viewName", "name", like(viewName), "descr", like(viewDescr), "owner", like(owner));
	}

	/**
	 * As FilterUserSearchViews; filtering while the user types (keyupFiltering) matches the same way, the flag only
	 * chooses the page that shows the list.
	 */
	public ArrayList<UserSearchViewTable> FilterUserSearchViews(String viewName, String viewDescr, String owner,
			boolean keyupFiltering) {
		return FilterUserSearchViews(viewName, viewDescr, owner);
	}

	private static String like(String value) {
		// " Rep " becomes "%rep%", and null becomes "%%", which matches every text.
		return "%" + (value == null ? "" : value.trim().toLowerCase()) + "%";
	}

	public ArrayList<AdvanceSearchVariableTable> GetAllAdvanceSearchVariableInView(String viewId) {
		// viewid is a text column in this table, so the view id is bound as given, unlike the
		// numeric viewId of the share table.
		return list("from AdvanceSearchVariableTable where viewid = :viewId order by id", "viewId", viewId);
	}

	public AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(String name, String viewId) {
		// A view may hold several rows with the same name; the one with the lowest id wins.
		return first("from AdvanceSearchVariableTable where name = :name and viewid = :viewId order by id", "name",
				name, "viewId", viewId);
	}

	public long addAdvanceSearchVariable(AdvanceSearchVariableTable variable) {
		return save(variable);
	}

	public void changeAdvanceSearchVariable(AdvanceSearchVariableTable variable) {
		update(variable);
	}

	/**
	 * Deletes the view's variables whose names are not among the given ones.
	 */
	public void deleteAdvanceSearchVariablesNotIn(String viewId, List<String> names) {
		// Meant to run after the view's current variables are saved: every other variable of the
		// view is removed.
		execute("delete from AdvanceSearchVariableTable where viewid = :viewId and name not in (:names)", "viewId",
				viewId, "names", names);
	}

	// ---------------------------------------------------------------- search view shares

	public ArrayList<UserSearchViewProtectionTable> getUserSearchViewProtection(String viewId) {
		// viewId is numeric in the share table, hence toLong; a non-numeric id binds null and
		// finds nothing.
		return list("from UserSearchViewProtectionTable where viewId = :viewId order by shareUserId", "viewId",
				toLong(viewId));
	}

	public boolean isSearchViewShareExists(String viewId, String shareUserId, String isGroup) {
		// isGroup goes through Boolean.parseBoolean: "TRUE" gives "true", while null, "yes" or "1"
		// give "false", the same forms addUserSearchViewProtection stores.
		return first("from UserSearchViewProtectionTable where viewId = :viewId and shareUserId = :user "
				+ "and lower(isGroup) = :isGroup", "viewId", toLong(viewId), "user", shareUserId, "isGroup",
				String.valueOf(Boolean.parseBoolean(isGroup))) != null;
	}

	public long addUserSearchViewProtection(UserSearchViewProtectionTable protection) {
		// isGroup is stored only as "true" or "false", so the lower(isGroup) checks elsewhere
		// compare against a known form.
		protection.setIsGroup(String.valueOf(Boolean.parseBoolean(protection.getIsGroup())));
		return save(protection);
	}

	public void deleteUserSearchViewProtection(String protectionId) {
		execute("delete from UserSearchViewProtectionTable where id = :id", "id", toLong(protectionId));
	}

	public void deleteUserSearchViewProtectionByShareUserId(String shareUserId, boolean isGroup, Session session) {
		// Runs in the caller's session, so the delete is part of the caller's transaction, for
		// example one that removes a user or group together with its shares.
		execute(session, "delete from UserSearchViewProtectionTable where shareUserId = :user and "
				+ "lower(isGroup) = :isGroup", "user", shareUserId, "isGroup", String.valueOf(isGroup));
	}

	// ---------------------------------------------------------------- reports

	public ReportsTable getReport(String reportId) {
		Long id = toLong(reportId);
		return id == null ? null : inTx(session -> session.get(ReportsTable.class, id));
	}

	public long addReport(ReportsTable report) {
		return save(report);
	}

	public void changeReport(ReportsTable report) {
		update(report);
	}

	/**
	 * "public": the public reports that the user owns or that are shared with the user or the user's groups (a report
	 * becomes public when its owner shares it); "private" (or anything else): the user's own private reports.
	 */
	public ArrayList<ReportsTable> GetAllReportsForUserWithType(String userName, String type) {
		return inTx(session -> GetAllReportsForUserWithType(session, null, userName, type));
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ReportsTable> GetAllReportsForUserWithType(Session session, Connection connection, String userName,
			String type) {
		// Public reports are kept when the user owns them or they are shared with the user or a
		// group. Report ids are numbers while shares keep them as text, hence str(r.id).
		if ("public".equalsIgnoreCase(type)) {
			List<String> groups = getGroupsOfUser(userName);
			groups.add("");
			return new ArrayList<>(query(session, "from ReportsTable r where lower(r.accessLevel) = 'public' and "
					+ "(r.userName = :user or str(r.id) in (select p.reportId from ReportsProtectionTable p where "
					+ "(p.shareUserId = :user and (p.isGroup is null or lower(p.isGroup) <> 'true')) or "
					+ "(lower(p.isGroup) = 'true' "
					+ "and p.shareUserId in (:groups)))) order by r.reportName", "user", userName, "groups", groups)
					.list());
		}
		// A null access level counts as private, so reports saved without one still show to their
		// owner.
		return new ArrayList<>(query(session, "from ReportsTable where userName = :user and (accessLevel is null or "
				+ "lower(accessLevel) <> 'public') order by reportName", "user", userName).list());
	}

	public ArrayList<ReportVariableTable> GetAllVariableInReport(String reportId) {
		// reportId is compared as text in this table.
		return list("from ReportVariableTable where reportId = :reportId order by id", "reportId", reportId);
	}

	public long addReportVariable(ReportVariableTable variable) {
		return save(variable);
	}

	public void deleteReportVariables(String reportId) {
		inTx(session -> {
			// Values of list variables go first, since they are chosen through the report's
			// variable ids; both deletes share one session and transaction, so either both take
			// effect or neither.
			execute(session, "delete from ReportListVariableValueTable where reportVariableId in (select id from "
					+ "ReportVariableTable where reportId = :reportId)", "reportId", reportId);
			return execute(session, "delete from ReportVariableTable where reportId = :reportId", "reportId",
					reportId);
		});
	}

	public long addReportListVariableValue(ReportListVariableValueTable value) {
		return save(value);
	}

	public ArrayList<ReportsProtectionTable> getUserReportProtection(String reportId) {
		return list("from ReportsProtectionTable where reportId = :reportId order by shareUserId", "reportId",
				reportId);
	}

	public boolean isReportShareExists(String reportId, String shareUserId, String isGroup) {
		// isGroup is normalised the same way as in isSearchViewShareExists, matching how
		// addReportProtection stores it.
		return first("from ReportsProtectionTable where reportId = :reportId and shareUserId = :user "
				+ "and lower(isGroup) = :isGroup", "reportId", reportId, "user", shareUserId, "isGroup",
				String.valueOf(Boolean.parseBoolean(isGroup))) != null;
	}

	public long addReportProtection(ReportsProtectionTable protection) {
		protection.setIsGroup(String.valueOf(Boolean.parseBoolean(protection.getIsGroup())));
		return save(protection);
	}

	public void deleteReportProtectionByShareUserId(String shareUserId, boolean isGroup, Session session) {
		execute(session, "delete from ReportsProtectionTable where shareUserId = :user and lower(isGroup) = :isGroup",
				"user", shareUserId, "isGroup", String.valueOf(isGroup));
	}

	// ---------------------------------------------------------------- calendar shares

	/**
	 * The shares that a user made of the own calendar.
	 */
	public ArrayList<CalendarShareTable> GetAllUserCalendarShare(String ownerId) {
		// Ordered by the user or group each share goes to.
		return list("from CalendarShareTable where ownerId = :owner order by shareUserId", "owner", ownerId);
	}

	/**
	 * The shares of other calendars with a user or group.
	 */
	public ArrayList<CalendarShareTable> GetUserSharedCalendars(String shareUserId) {
		return list("from CalendarShareTable where shareUserId = :user order by ownerId", "user", shareUserId);
	}

	public boolean isCalendarShareExists(String ownerId, String shareUserId, String isGroup) {
		// Same isGroup normalisation as the other share checks. addUserCalendarShare stores
		// isGroup as given, so a row saved as "True" is found for "true", but one saved as "yes"
		// matches neither "true" nor "false".
		return first("from CalendarShareTable where ownerId = :owner and shareUserId = :user and lower(isGroup) = "
				+ ":isGroup", "owner", ownerId, "user", shareUserId, "isGroup",
				String.valueOf(Boolean.parseBoolean(isGroup))) != null;
	}

	public long addUserCalendarShare(CalendarShareTable share) {
		return save(share);
	}

	public void deleteUserCalendarShare(String shareId) {
		// The id is compared as text through str(id), so " 5" with a space finds nothing, unlike
		// the deletes that go through toLong.
		execute("delete from CalendarShareTable where str(id) = :id", "id", shareId);
	}

	public void deleteUserCalendarShareByShareUserId(String shareUserId, Session session) {
		execute(session, "delete from CalendarShareTable where shareUserId = :user", "user", shareUserId);
	}

	// ---------------------------------------------------------------- notifications

	public NotificationDefTable getNotificationDefById(String id) {
		Long lId = toLong(id);
		return lId == null ? null : inTx(session -> session.get(NotificationDefTable.class, lId));
	}

	/**
	 * The notification definitions that have an activity row of the process definition.
	 */
	public ArrayList<NotificationDefTable> getNotificationDefByProcessDefId(String processDefId) {
		// Definition ids are numbers while NotificationProcActTable keeps them as text, hence
		// str(d.id); a definition with several activity rows still appears once.
		return list("from NotificationDefTable d where str(d.id) in (select pa.notificationDefId from "
				+ "NotificationProcActTable pa where pa.processDefId = :procDefId) order by d.name", "procDefId",
				processDefId);
	}

	public long addNotificationDef(NotificationDefTable notificationDef) {
		return save(notificationDef);
	}

	/**
	 * Overwrites the definition of the same id; the performer and day flags come from the given object.
	 */
	public void changeNotificationDef(NotificationDefTable notificationDef) {
		// merge copies the given state onto the stored row of the same id, or inserts it when
		// there is none; the given object itself stays detached.
		inTx(session -> session.merge(notificationDef));
	}

	public void deleteNotificationDef(String notificationDefId) {
		inTx(session -> {
			// Recipients and activity rows are removed first, and all three deletes share one
			// transaction. The child tables hold the definition id as text, the definition table
			// as a number, hence toLong only in the last delete.
			execute(session, "delete from NotificationRecipientTable where notificationDefId = :id", "id",
					notificationDefId);
			execute(session, "delete from NotificationProcActTable where notificationDefId = :id", "id",
					notificationDefId);
			return execute(session, "delete from NotificationDefTable where id = :id", "id",
					toLong(notificationDefId));
		});
	}

	public ArrayList<NotificationProcActTable> getNotificationProcActByNotificationDefId(String notificationDefId) {
		return list("from NotificationProcActTable where notificationDefId = :id order by id", "id",
				notificationDefId);
	}

	public long addNotificationProcAct(NotificationProcActTable procAct) {
		return save(procAct);
	}

	public void deleteNotificationProcActById(String id) {
		execute("delete from NotificationProcActTable where id = :id", "id", toLong(id));
	}

	public ArrayList<NotificationRecipientTable> getNotificationRecipientByNotificationDefId(String notificationDefId) {
		return list("from NotificationRecipientTable where notificationDefId = :id order by id", "id",
				notificationDefId);
	}

	public long addNotificationRecipient(NotificationRecipientTable recipient) {
		return save(recipient);
	}

	public void deleteNotificationRecipientById(String id) {
		execute("delete from NotificationRecipientTable where id = :id", "id", toLong(id));
	}

	/**
	 * Removes a user or group (recipientType) from the recipients of all notifications.
	 */
	public void deleteNotificationRecipientById(String recipientType, String recipientVal, Session session) {
		// This overload shares its name with the delete by id but matches rows by recipient type
		// and value, inside the caller's session.
		execute(session, "delete from NotificationRecipientTable where recipientType = :type and recipientVal = :val",
				"type", recipientType, "val", recipientVal);
	}

	public ArrayList<EmailNotificationTable> GetUsersEmailNotification(String processTypeName, String taskName) {
		return list("from EmailNotificationTable where sProcessTypeName = :proc and sTaskName = :task order by id",
				"proc", processTypeName, "task", taskName);
	}

	/**
	 * A setting of a process definition (or of one of its activities).
	 */
	public String GetProcessData(String processDefId, String activityId, String name) {
		// The service is looked up in the Spring context on each call.
		return SpringContext.getBean(ProcessDataService.class).getProcessData(processDefId, activityId, name);
	}

	// ---------------------------------------------------------------- comments

	public ArrayList<CommentsTable> GetAllCommentsForProcess(String processId) {
		// Oldest first, by the numeric timestamp.
		return list("from CommentsTable where processId = :processId order by timestamp", "processId", processId);
	}

	public void deleteComment(String commentId) {
		execute("delete from CommentsTable where id = :id", "id", toLong(commentId));
	}

	// ---------------------------------------------------------------- users and groups

	/**
	 * The number of members of a group (engine's group tables).
	 */
	public Long getCountUsersIdsFromGroup(String groupId) {
		// Counts membership rows of the group found by name, not by object id.
		return TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcCallable<Long>) connection -> selectCount(connection,
				"select count(*) from groupuser gu join grouptable g on g.objectid = gu.groupid where g.name = ?",
				listOf(groupId)));
	}

	/**
	 * Members of a group as {user id, first name, last name}; orderBy is an "order by" clause over the quoted
	 * columns "username", "firstname", "lastname". pageSize 0 gives all rows from firstResult on.
	 */
	public ArrayList<String[]> getUsersIdsFromGroup(String groupId, String orderBy, int firstResult, int pageSize) {
		// orderBy must have exactly the form order by "lastname" DESC. Anything else, lower-case
		// desc included, falls back to order by "username" ASC, so no other text reaches the SQL.
		String order = orderBy != null && orderBy.matches("order by \"(username|firstname|lastname)\" (ASC|DESC)")
				? orderBy
				: "order by \"username\" ASC";
		// pageSize and firstResult are ints and enter the text as numbers; a negative firstResult
		// becomes 0. Example: firstResult 20 and pageSize 10 give "limit 10 offset 20", and
		// pageSize 0 gives only "offset 20".
		String sql = "select * from (select u.userid as \"username\", u.firstname as \"firstname\", u.lastname as "
				+ "\"lastname\" from usertable u join groupuser gu on gu.userid = u.objectid join grouptable g on "
				+ "g.objectid = gu.groupid where g.name = ?) members " + order
				+ (pageSize > 0 ? " limit " + pageSize : "") + " offset " + Math.max(firstResult, 0);
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			ArrayList<String[]> users = new ArrayList<>();
			for (Map<String, Object> row : selectRows(connection, sql, listOf(groupId))) {
				// The aliases are quoted in lower case and selectRows lowers labels, so these keys
				// match.
				users.add(new String[] { (String) row.get("username"), (String) row.get("firstname"),
						(String) row.get("lastname") });
			}
			return users;
		});
	}

	/**
	 * Returns a mutable list, so callers may add to it.
	 */
	private static List<Object> listOf(Object... values) {
		List<Object> list = new ArrayList<>();
		for (Object value : values) {
			list.add(value);
		}
		return list;
	}

	// ---------------------------------------------------------------- domains

	public ArrayList<DomainTable> GetAllDomains() {
		return list("from DomainTable order by domainName");
	}

	public DomainTable getDomain(String domainId) {
		// The id is compared as text through str(id), so a non-numeric id simply finds nothing.
		return first("from DomainTable where str(id) = :id", "id", domainId);
	}

	public DomainTable getDomainByName(String domainName) {
		// The name is lowered on both sides, so the lookup ignores letter case.
		return first("from DomainTable where lower(domainName) = :name", "name",
				domainName == null ? null : domainName.toLowerCase());
	}

	/**
	 * The domain whose SPNEGO realm is the given one (any letter case).
	 */
	public DomainTable getDomainBySpnego(String realm) {
		return first("from DomainTable where lower(domainSpnego) = :realm", "realm",
				realm == null ? null : realm.toLowerCase());
	}

	public long addDomain(DomainTable domain) {
		return save(domain);
	}

	public void changeDomain(DomainTable domain) {
		update(domain);
	}

	// ---------------------------------------------------------------- links, templates, protections

	public long addLink(LinkTable link) {
		return save(link);
	}

	public ArrayList<DocumentTemplateTable> GetAllDocumentTemplates(String processId) {
		return list("from DocumentTemplateTable where processId = :processId order by templateName", "processId",
				processId);
	}

	public DocumentTemplateTable getDocumentTemplate(String templateId) {
		return first("from DocumentTemplateTable where str(id) = :id", "id", templateId);
	}

	public long addDocumentTemplate(DocumentTemplateTable template) {
		return save(template);
	}

	public void deleteDocumentTemplate(String templateId) {
		execute("delete from DocumentTemplateTable where str(id) = :id", "id", templateId);
	}

	public long addDocClassConditionProtection(DocClassConditionProtectionTable protection) {
		return save(protection);
	}

	/**
	 * Removes the document-class condition protections of a user or group.
	 */
	public void deleteDocClassConditionProtection(String userId, boolean isGroup) {
		execute("delete from DocClassConditionProtectionTable where userName = :user and lower(isGroup) = :isGroup",
				"user", userId, "isGroup", String.valueOf(isGroup));
	}

	// ---------------------------------------------------------------- document classes, indexes, actions

	public static DocClassTable getDocClass(String docClassId) {
		return first("from DocClassTable where str(id) = :id", "id", docClassId);
	}

	public DocClassTable getDocClassByName(String docClassName) {
		return first("from DocClassTable where docClassName = :name", "name", docClassName);
	}

	public ArrayList<DocClassTable> GetAllDocClasses() {
		return list("from DocClassTable order by orderId, id");
	}

	/**
	 * The class of the document that a file belongs to.
	 */
	public DocClassTable getDocClassNameForFileId(Long fileId) {
		// The class id is read from pm_files by native SQL in one transaction, and the class is
		// loaded in a second one.
		Long docClassId = inTx(session -> (Long) session.createSQLQuery(
				"select documentclass_id from pm_files where id = :fileId").setParameter("fileId", fileId)
				.addScalar("documentclass_id", org.hibernate.type.StandardBasicTypes.LONG).uniqueResult());
		// A file with no row, or with no class, gives null.
		return docClassId == null ? null : getDocClass(docClassId.toString());
	}

	public Long getMaxOrderDocClass() {
		// max over no rows, or only rows without an order, gives null.
		return first("select max(orderId) from DocumentClass");
	}

	/**
	 * Swaps the order of a document class with the class before it.
	 */
	public void moveDocClassUp(Long docClassId) {
		inTx(session -> {
			// Both entities are loaded and changed in one transaction, and the swapped orders are
			// written when it commits. A class without an order, or one that is already first,
			// stays where it is.
			DocumentClass current = session.get(DocumentClass.class, docClassId);
			if (current == null || current.getOrderId() == null) {
				return null;
			}
			// The previous class is the one with the nearest lower order; a class with an equal
			// order is not found by orderId <.
			DocumentClass previous = (DocumentClass) query(session,
					"from DocumentClass where orderId < :order order by orderId desc", "order", current.getOrderId())
					.setMaxResults(1).uniqueResult();
			if (previous != null) {
				Long order = current.getOrderId();
				current.setOrderId(previous.getOrderId());
				previous.setOrderId(order);
			}
			return null;
		});
	}

	public static ArrayList<IndexTable> GetAllIndecies(String docClassId) {
		return list("from IndexTable where str(docclassId) = :docClassId order by orderId, id", "docClassId",
				docClassId);
	}

	public static IndexTable getIndex(String indexId) {
		return first("from IndexTable where str(id) = :id", "id", indexId);
	}

	public IndexTable getIndexByNameInDocClass(String docClassId, String indexName) {
		return first("from IndexTable where str(docclassId) = :docClassId and indexName = :name", "docClassId",
				docClassId, "name", indexName);
	}

	public void deleteIndex(String indexId) {
		execute("delete from IndexTable where str(id) = :id", "id", indexId);
	}

	public static ArrayList<ActionTable> GetAllActions(String docClassId) {
		return list("from ActionTable where str(docclassId) = :docClassId order by id", "docClassId", docClassId);
	}

	public static List<ActionTable> GetActionsByType(String docClassId, DocumentEventTypes eventType) {
		// The event type becomes its stored source text; a null event type binds null and finds
		// nothing.
		return list("from ActionTable where str(docclassId) = :docClassId and actionSource = :source order by id",
				"docClassId", docClassId, "source", ActionTable.getSourceName(eventType));
	}

	public ActionTable getAction(String actionId) {
		return first("from ActionTable where str(id) = :id", "id", actionId);
	}

	public void changeAction(ActionTable action) {
		update(action);
	}

	public void deleteAction(String actionId) {
		execute("delete from ActionTable where str(id) = :id", "id", actionId);
	}

	// ---------------------------------------------------------------- documents (pm_idx000<docClassId>)

	private static String docTable(String docClassId) {
		// The class id must be numeric; it throws before any SQL is built, so the table name comes
		// from a number only.
		Long id = toLong(docClassId);
		if (id == null) {
			throw new IllegalArgumentException("Not a document class id: " + docClassId);
		}
		return DocumentClassDao.getIndexTableName(id);
	}

	private static String indexColumn(Object indexId) {
		Long id = toLong(String.valueOf(indexId));
		if (id == null) {
			throw new IllegalArgumentException("Not an index id: " + indexId);
		}
		// For index 7 the column is idx0007.
		return "idx000" + id;
	}

	private static DocumentData toDocumentData(Map<String, Object> row, String docClassId, String docClassName,
			List<IndexTable> indexes) {
		DocumentData data = new DocumentData();
		// id and fileid are required; a null in either column throws here.
		data.setLDocumentId(((Number) row.get("id")).longValue());
		data.setLFileId(((Number) row.get("fileid")).longValue());
		data.setLDocClassId(Long.valueOf(docClassId));
		data.setLDocClassName(docClassName);
		// the index values of the row, in the order of the class's indexes
		for (IndexTable index : indexes) {
			// selectRows lowers the row's keys, so idx000<id> matches the column whatever case the
			// database reports.
			Object value = row.get("idx000" + index.getId());
			IndexData indexData = new IndexData();
			indexData.setId(index.getId());
			indexData.setName(index.getIndexName());
			indexData.setType(index.getIndexType());
			indexData.setValue(formatIndexValue(value));
			data.getAlIndecies().add(indexData);
		}
		return data;
	}

	/** An index value as text: dates as yyyy-MM-dd, date-times as yyyy-MM-dd HH:mm:ss, null as "". */
	public static String formatIndexValue(Object value) {
		// java.sql.Date is tested first because it is also a java.util.Date: a DATE column prints
		// as yyyy-MM-dd, while a timestamp, another java.util.Date, prints with its time.
		return value == null ? "" : value instanceof java.sql.Date
				? new SimpleDateFormat(CONST_ONLYDATEFORMAT).format(value) : value instanceof Date
						? new SimpleDateFormat(CONST_DATEFORMAT).format(value) : value.toString();
	}

	private static String docClassName(String docClassId) {
		DocClassTable docClass = getDocClass(docClassId);
		return docClass == null ? null : docClass.getDocClassName();
	}

	/**
	 * The document (row of the class's index table) of the given id; null when there is none.
	 */
	public DocumentData GetDocument(String docClassId, String documentId) {
		return GetDocument(docClassId, documentId, null);
	}

	/**
	 * As GetDocument; conditionQuery (the class's protection condition, SQL over the index table) must hold too.
	 */
	public DocumentData GetDocument(String docClassId, String documentId, String conditionQuery) {
		// conditionQuery is pasted into the SQL text unchanged; the parentheses keep an OR inside
		// it from widening the id match.
		String sql = "select * from " + docTable(docClassId) + " where id = ?"
				+ (isEmpty(conditionQuery) ? "" : " and (" + conditionQuery + ")");
		return findDocument(docClassId, sql, toLong(documentId));
	}

	public static DocumentData GetDocumentByFileId(String docClassId, String fileId) {
		return findDocument(docClassId, "select * from " + docTable(docClassId) + " where fileid = ?", toLong(fileId));
	}

	private static DocumentData findDocument(String docClassId, String sql, Long id) {
		// A non-numeric id gives null without a query.
		if (id == null) {
			return null;
		}
		List<Map<String, Object>> rows = TransactionWrapper.get().doInJdbcConnection(
				(TransactionWrapper.JdbcCallable<List<Map<String, Object>>>) connection -> selectRows(connection, sql,
						listOf(id)));
		// Only the first row is used; the class name and its indexes are then read in further
		// transactions.
		return rows.isEmpty() ? null : toDocumentData(rows.get(0), docClassId, docClassName(docClassId), GetAllIndecies(docClassId));
	}

	/**
	 * Writes index values of a file's document into the class's index table. The keys are index ids (or index
	 * names of the class); the key "fileID" is not an index.
	 */
	@SuppressWarnings("rawtypes")
	public static void SaveIndeciesToDB(HashMap indexValues, DocClassTable docClass, Long fileId) {
		String docClassId = docClass.getId().toString();
		String table = docTable(docClassId);
		StringBuilder sql = new StringBuilder("update " + table + " set ");
		List<Object> params = new ArrayList<>();
		for (Object key : indexValues.keySet()) {
			String name = String.valueOf(key);
			// fileID travels with the values, but the row is found by the fileId argument.
			if ("fileID".equals(name)) {
				continue;
			}
			// A numeric key is taken as an index id. Any other key is looked up by index name
			// within the class, and unknown names are logged and skipped.
			Object indexId = toLong(name);
			if (indexId == null) {
				IndexTable index = new DBManagement().getIndexByNameInDocClass(docClassId, name);
				if (index == null) {
					log.warn("No index [" + name + "] in document class [" + docClassId + "]");
					continue;
				}
				indexId = index.getId();
			}
			// params holds one entry per column written so far, so the comma goes before every
			// column except the first.
			if (!params.isEmpty()) {
				sql.append(", ");
			}
			sql.append(indexColumn(indexId)).append(" = ?");
			Object value = indexValues.get(key);
			// Dates become timestamps here; setTyped also handles any that reach it.
			params.add(value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) value).getTime())
					: value);
		}
		// With nothing to set, no statement is run, since "set" with no columns would not parse.
		if (params.isEmpty()) {
			return;
		}
		// fileId comes last, after one value per column. Example: {"7": "A", "fileID": 3} with
		// fileId 3 gives "update <table> set idx0007 = ? where fileid = ?" with the parameters A
		// and 3.
		sql.append(" where fileid = ?");
		params.add(fileId);
		// The update count is not checked: a fileId that has no row updates nothing and raises no
		// error.
		TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement st = connection.prepareStatement(sql.toString())) {
				for (int i = 0; i < params.size(); i++) {
					setTyped(st, i + 1, params.get(i));
				}
				st.executeUpdate();
			}
		});
	}

	/**
	 * Documents of a class whose indexes equal the given values (empty values match all) and whose file date lies
	 * between the given days (yyyy-MM-dd, empty for open), newest file first. pageSize 0 (or less) gives all
	 * documents from offset on.
	 */
	public static List<DocumentData> SearchDocClass(HashMap<IndexTable, String> indexValues, String docClassId,
			String userName, String dateStart, String dateFinish, int pageSize, int offset, int sortOrderType,
			int sortColumn, long fileId) {
		// showDate is passed as false; the counted search also runs its count query, and the count
		// is dropped here.
		return SearchDocClassCounted(indexValues, docClassId, userName, dateStart, dateFinish, pageSize, offset,
				sortOrderType, sortColumn, fileId, false).getData();
	}

	public static CountedResult<DocumentData> SearchDocClassCounted(HashMap<IndexTable, String> indexValues,
			String docClassId, String userName, String dateStart, String dateFinish, int pageSize, int offset,
			int sortOrderType, int sortColumn, long fileId, boolean showDate) {
		String table = docTable(docClassId);
		// Every filter appends to one FROM and WHERE text, shared by the page query and the count
		// query, with params kept in the order of its question marks.
		StringBuilder where = new StringBuilder(" from " + table + " d join pm_files f on f.id = d.fileid where 1 = 1");
		List<Object> params = new ArrayList<>();
		if (indexValues != null) {
			for (Map.Entry<IndexTable, String> entry : indexValues.entrySet()) {
				// Entries with a null index or a blank value are not filters, so an empty map
				// lists all documents of the class.
				if (entry.getKey() != null && !isEmpty(entry.getValue())) {
					where.append(" and cast(d.").append(indexColumn(entry.getKey().getId())).append(" as varchar) = ?");
					// Index values compare as text through the cast to varchar: a number index
					// searched with "7" matches 7, while other types must be searched with the
					// same text that the database's cast produces.
					params.add(entry.getValue());
				}
			}
		}
		// A fileId of 0 or less means no file filter.
		if (fileId > 0) {
			where.append(" and d.fileid = ?");
			params.add(fileId);
		}
		if (!isEmpty(dateStart)) {
			where.append(" and f.file_date >= cast(? as date)");
			params.add(dateStart.trim());
		}
		if (!isEmpty(dateFinish)) {
			where.append(" and f.file_date < cast(? as date) + 1");
			params.add(dateFinish.trim());
		}
		// sortOrderType 1 puts the oldest file first and any other value the newest; d.id desc
		// breaks ties so pages do not shift. Example: pageSize 20 and offset 40 give "limit 20
		// offset 40", a negative offset becomes 0.
		String select = "select d.*" + where + " order by f.file_date " + (sortOrderType == 1 ? "asc" : "desc")
				+ ", d.id desc" + (pageSize > 0 ? " limit " + pageSize : "") + " offset " + Math.max(offset, 0);
		// The count uses the same WHERE and parameters, without order or paging, so it is the
		// total over all pages.
		String count = "select count(*)" + where;
		// The class name and indexes are loaded once, before the rows, not once per row.
		String name = docClassName(docClassId);
		List<IndexTable> indexes = GetAllIndecies(docClassId);
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			List<DocumentData> documents = new ArrayList<>();
			for (Map<String, Object> row : selectRows(connection, select, params)) {
				documents.add(toDocumentData(row, docClassId, name, indexes));
			}
			// The same params list serves both statements, as both share the WHERE text.
			return new CountedResult<>(selectCount(connection, count, params), documents);
		});
	}

	/**
	 * Documents of a document set: the first entry holds the set's id (varValue), the others a set index id (varName)
	 * with the searched value. The set's classes (those its connections name, unless docClassIds picks them) are
	 * searched one after another, each with the class indexes that the searched set indexes are connected to; a class
	 * that has no connection for a searched index holds no match.
	 */
	public List<DocumentData> SearchLink(VariableListForm[] linkIndexes, String userName, String dateStart,
			String dateFinish, int pageSize, int offset, int sortOrderType, int sortColumn,
			ArrayList<String> docClassIds, boolean showDate) {
		return searchLinkCounted(linkIndexes, userName, dateStart, dateFinish, pageSize, offset, sortOrderType,
				sortColumn, docClassIds, showDate, true).getData();
	}

	public CountedResult<DocumentData> searchLinkCounted(VariableListForm[] linkIndexes, String userName,
			String dateStart, String dateFinish, Integer pageSize, int offset, int sortOrderType, int sortColumn,
			ArrayList<String> docClassIds, Boolean showDate, boolean checkRights) {
		LinkService linkService = SpringContext.getBean(LinkService.class);
		Collection<String> classes = docClassIds;
		// Without docClassIds the classes come from the set's documentClass connections, in
		// connection order, with duplicates dropped by the LinkedHashSet. A missing or non-numeric
		// set id passes null to the link service.
		if (classes == null) {
			classes = new LinkedHashSet<>();
			Long linkId = linkIndexes == null || linkIndexes.length == 0 || linkIndexes[0] == null ? null
					: toLong(linkIndexes[0].getVarValue());
			for (LinkConnection connection : linkService.getLinkConnectionsForLink(linkId, "documentClass")) {
				classes.add(connection.getDocumentClass().getId().toString());
			}
		}
		List<DocumentData> all = new ArrayList<>();
		long total = 0;
		for (String docClassId : classes) {
			HashMap<IndexTable, String> values = new HashMap<>();
			boolean connected = true;
			// Entry 0 holds the set id and is skipped; the loop stops at the first searched index
			// that has no connection for this class.
			for (int i = 1; linkIndexes != null && i < linkIndexes.length && connected; i++) {
				VariableListForm form = linkIndexes[i];
				// Entries without a numeric index id or without a value are not search terms.
				if (form == null || toLong(form.getVarName()) == null || isEmpty(form.getVarValue())) {
					continue;
				}
				IndexTable index = null;
				// When several connections of the set index point at this class, the class index
				// of the last one wins.
				for (LinkConnection connection : linkService.getLinkConnectionsForLinkIndex(toLong(form.getVarName()),
						"documentClass", "documentClassIndex")) {
					if (docClassId.equals(String.valueOf(connection.getDocumentClass().getId()))) {
						index = getIndex(String.valueOf(connection.getDocumentClassIndex().getId()));
					}
				}
				// A null key put here is never used as a filter: connected is now false and the
				// class is skipped below.
				connected = index != null;
				values.put(index, form.getVarValue());
			}
			if (!connected) {
				continue;
			}
			// Each class is searched whole (pageSize 0, offset 0) so that paging can be done over
			// the joined list; fileId 0 means no file filter.
			CountedResult<DocumentData> found = SearchDocClassCounted(values, docClassId, userName, dateStart,
					dateFinish, 0, 0, sortOrderType, sortColumn, 0L, Boolean.TRUE.equals(showDate));
			all.addAll(found.getData());
			// total adds the full counts of all searched classes, so it equals the size of the
			// joined list before paging.
			total += found.getTotal();
		}
		// Paging over the joined list, whose hits stay grouped class by class, each class newest
		// first: offset 30 and pageSize 10 over 35 hits give entries 30 to 34, and an offset past
		// the end gives an empty page.
		int from = Math.min(Math.max(offset, 0), all.size());
		int to = pageSize == null || pageSize <= 0 ? all.size() : Math.min(all.size(), from + pageSize);
		return new CountedResult<>(total, new ArrayList<>(all.subList(from, to)));
	}

	// ---------------------------------------------------------------- process variables (pm_idx_<processDefId>)

	private static String processDefinitionIdOf(Connection connection, String processId) throws SQLException {
		// A process refers to its definition by object id; the join turns that into the definition
		// id text used to name the index table.
		List<Map<String, Object>> rows = selectRows(connection, "select pd.processdefinitionid from processes p "
				+ "join processdefinitions pd on pd.objectid = p.processdefinition where p.id = ?", listOf(processId));
		return rows.isEmpty() ? null : (String) rows.get(0).get("processdefinitionid");
	}

	/**
	 * Writes the process variables into the process index table of its definition, so that searches find them;
	 * the table is made from the package's data fields when it does not exist yet.
	 */
	private static void saveVariableValues(SharkTransaction transaction, Package pack, String processId,
			Map<String, Object> context) throws SQLException {
		// The same work runs either on the engine transaction's connection or on one from the
		// wrapper, as chosen at the end of the method.
		TransactionWrapper.JdbcRunnable work = connection -> {
			String procDefId = processDefinitionIdOf(connection, processId);
			// An unknown process or a null variable map writes nothing.
			if (procDefId == null || context == null) {
				return;
			}
			// The table name must pass sqlName before it is put into SQL text.
			String table = sqlName(DBUtils.getProcessTypesTable(procDefId));
			// The table can be made only when a package is given; the overload that takes a
			// request passes none.
			if (!tableExists(connection, table) && pack != null) {
				DBUtils.createIndecesTable(pack, procDefId, table);
			}
			Map<String, Object> values = new LinkedHashMap<>();
			// Same case handling as tableExists: the first spelling whose columns match a variable
			// is used. Keys match column names ignoring case, and the column keeps the database's
			// spelling, so key "Amount" fills column amount.
			for (String name : new String[] { table, table.toLowerCase(), table.toUpperCase() }) {
				try (ResultSet rs = connection.getMetaData().getColumns(null, null, name, null)) {
					while (rs.next()) {
						String column = rs.getString("COLUMN_NAME");
						for (Map.Entry<String, Object> entry : context.entrySet()) {
							// processid is left out here because it is written from processId
							// below.
							if (entry.getKey().equalsIgnoreCase(column) && !"processid".equalsIgnoreCase(column)) {
								values.put(column, entry.getValue());
							}
						}
					}
				}
				if (!values.isEmpty()) {
					break;
				}
			}
			// The old row is removed and a fresh one inserted, so columns that have no variable in
			// the context go back to their defaults instead of keeping old values.
			try (PreparedStatement st = connection.prepareStatement("delete from " + table + " where processid = ?")) {
				st.setString(1, processId);
				st.executeUpdate();
			}
			StringBuilder cols = new StringBuilder("processid");
			StringBuilder marks = new StringBuilder("?");
			for (String column : values.keySet()) {
				// Column names come from the database catalog but still pass sqlName before
				// entering SQL.
				cols.append(", ").append(sqlName(column));
				marks.append(", ?");
			}
			try (PreparedStatement st = connection.prepareStatement(
					"insert into " + table + " (" + cols + ") values (" + marks + ")")) {
				st.setString(1, processId);
				int i = 2;
				for (Object value : values.values()) {
					// Values and columns come from the same LinkedHashMap, so the i-th value lands
					// in the i-th column after processid.
					setTyped(st, i++, value);
				}
				st.executeUpdate();
			}
		};
		if (transaction != null) {
			// With an engine transaction its own connection is used, so the definition lookup
			// above runs on that connection too.
			work.run(((Tx) transaction).connection());
		} else {
			TransactionWrapper.get().doInJdbcConnection(work);
		}
	}

	/**
	 * Saves the variables of the activity's process; the given map (when not null) holds the current values.
	 */
	public void SaveVariableValuesToDB(HttpServletRequest request, WfActivity activity, Map context) {
		// Errors are logged, not thrown, so a failed save does not stop the calling action; the
		// other two overloads do the same.
		try {
			WfProcess process = activity.container();
			saveVariableValues(null, null, process.key(), context != null ? context : process.process_context());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public void SaveVariableValuesToDB(Package pack, WfProcess process, Map context) {
		try {
			saveVariableValues(null, pack, process.key(), context != null ? context : process.process_context());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public void SaveVariableValuesToDB(SharkTransaction transaction, Package pack, WfProcess process, Map context) {
		try {
			// The process key and context are read within the given engine transaction.
			saveVariableValues(transaction, pack, process.key(transaction),
					context != null ? context : process.process_context(transaction));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Remembers when a task was accepted (pm_activatedtimes); with keepFirst an earlier time is kept.
	 */
	public static void SaveAcceptedTime(String activityId, boolean keepFirst) {
		// With keepFirst an existing row returns early; otherwise any row is replaced by the
		// current time in milliseconds. The check, delete and insert all run on one connection.
		TransactionWrapper.get().doInJdbcConnection(connection -> {
			if (keepFirst && selectCount(connection, "select count(*) from pm_activatedtimes where activityid = ?",
					listOf(activityId)) > 0) {
				return;
			}
			try (PreparedStatement st = connection.prepareStatement("delete from pm_activatedtimes where activityid = ?")) {
				st.setString(1, activityId);
				st.executeUpdate();
			}
			try (PreparedStatement st = connection.prepareStatement(
					"insert into pm_activatedtimes (activityid, activatedtime) values (?, ?)")) {
				st.setString(1, activityId);
				st.setLong(2, System.currentTimeMillis());
				st.executeUpdate();
			}
		});
	}

	// ---------------------------------------------------------------- processes of a package

	private static String packageProcessesWhere(Package pack, List<Filter> filters, List<Object> params) {
		// Shared by the page query and the count query so both filter alike; params receives
		// values in question-mark order, the package id and version first.
		StringBuilder where = new StringBuilder(" from processes p join processdefinitions pd on pd.objectid = "
				+ "p.processdefinition join processstates ps on ps.objectid = p.state where pd.packageid = ? "
				+ "and pd.processdefinitionversion = ?");
		params.add(pack.getId());
		params.add(pack.getInternalVersion());
		if (filters != null) {
			for (Filter filter : filters) {
				// Filters on fields that packageColumn does not map are skipped, so only known
				// columns reach the SQL.
				String column = packageColumn(filter.getField());
				if (column == null) {
					continue;
				}
				if (filter instanceof ListFilter) {
					List<String> values = ((ListFilter) filter).getValues();
					if (values == null || values.isEmpty()) {
						continue;
					}
					where.append(" and ").append(column).append(" in (");
					// One question mark per value: values [a, b] give "in (?, ?)".
					for (int i = 0; i < values.size(); i++) {
						where.append(i == 0 ? "?" : ", ?");
						params.add(values.get(i));
					}
					where.append(")");
				} else if (filter instanceof SimpleFilter) {
					where.append(" and lower(cast(").append(column).append(" as varchar)) like ?");
					// A simple filter matches its text anywhere in the column, ignoring letter
					// case.
					params.add(like(((SimpleFilter) filter).getValue()));
				}
			}
		}
		return where.toString();
	}

	private static String packageColumn(String field) {
		if (field == null) {
			return null;
		}
		// Lowering makes the field names match in any letter case.
		switch (field.toLowerCase()) {
		case "id":
			return "p.id";
		case "processdefinitionid":
			return "pd.processdefinitionid";
		case "name":
			return "p.name";
		case "state":
			return "ps.name";
		case "description":
			return "p.description";
		default:
			return null;
		}
	}

	/**
	 * The processes made from a package version, as rows with id, processdefinitionid, name, state (state name),
	 * description, created, started, laststatetime. sortColumn is a quoted column name of that row.
	 */
	public static List<Map<String, Object>> getCreatedProcessesForPackage(Package pack, Integer start, Integer limit,
			String sortDir, String sortColumn, List<Filter> filters) {
		List<Object> params = new ArrayList<>();
		String where = packageProcessesWhere(pack, filters, params);
		String order = "";
		// sortColumn must be one of the quoted aliases, such as "state"; any other value gives no
		// order clause. Any sortDir other than DESC, in any case, sorts ascending.
		if (sortColumn != null && sortColumn.matches("\"(id|processdefinitionid|name|state|description|created|"
				+ "started|laststatetime)\"")) {
			order = " order by " + sortColumn + ("DESC".equalsIgnoreCase(sortDir) ? " desc" : " asc");
		}
		// started falls back to created for a process not yet started. The outer select lets the
		// order use the aliases, and limit and offset are added only when given.
		String sql = "select * from (select p.id as \"id\", pd.processdefinitionid as \"processdefinitionid\", "
				+ "p.name as \"name\", ps.name as \"state\", p.description as \"description\", p.created as "
				+ "\"created\", coalesce(p.started, p.created) as \"started\", p.laststatetime as \"laststatetime\""
				+ where + ") rows" + order + (limit != null ? " limit " + limit.intValue() : "")
				+ (start != null ? " offset " + start.intValue() : "");
		return TransactionWrapper.get().doInJdbcConnection(
				(TransactionWrapper.JdbcCallable<List<Map<String, Object>>>) connection -> selectRows(connection, sql, params));
	}

	public static Long getCreatedProcessesForPackageCount(Package pack, List<Filter> filters) {
		List<Object> params = new ArrayList<>();
		String sql = "select count(*)" + packageProcessesWhere(pack, filters, params);
		return TransactionWrapper.get().doInJdbcConnection(
				(TransactionWrapper.JdbcCallable<Long>) connection -> selectCount(connection, sql, params));
	}

	// ---------------------------------------------------------------- advanced process search

	private static String value(AdvanceVariableForm[] variables, String name) {
		// The first entry with the name and a non-blank value gives that value trimmed; null when
		// there is none.
		if (variables != null) {
			for (AdvanceVariableForm variable : variables) {
				if (variable != null && name.equals(variable.getName()) && !isEmpty(variable.getValue())) {
					return variable.getValue().trim();
				}
			}
		}
		return null;
	}

	private static String columnType(Connection connection, String table, String column) throws SQLException {
		// Names are lowered to match the catalog's form of unquoted names; an unknown column gives
		// "", which counts as neither date nor number.
		List<Map<String, Object>> rows = selectRows(connection, "select data_type from information_schema.columns "
				+ "where table_name = ? and column_name = ?", listOf(table.toLowerCase(), column.toLowerCase()));
		return rows.isEmpty() ? "" : (String) rows.get(0).get("data_type");
	}

	/** Whether a range bound is empty or reads as a date (with or without a time) or as a number. */
	private static boolean reads(String bound, boolean date) {
		try {
			// An empty bound counts as readable, so a range with one side still gets its type. A
			// date may carry seconds, minutes or only the day, strictly parsed; a number is
			// anything BigDecimal reads, such as "12.5".
			if (!isEmpty(bound) && date) {
				DateUtils.parseDateStrictly(bound.trim(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
			} else if (!isEmpty(bound)) {
				new BigDecimal(bound.trim());
			}
			return true;
		} catch (ParseException | NumberFormatException e) {
			return false;
		}
	}

	private static boolean isActive(AdvanceVariableForm variable) {
		return variable != null && "on".equalsIgnoreCase(variable.getActive());
	}

	private static boolean isTaskSearch(AdvanceVariableForm[] variables) {
		if (variables != null) {
			for (AdvanceVariableForm variable : variables) {
				// A task column counts when it is shown (active "on") or filled; either task
				// option also makes a task search, which joins activities and gives one row per
				// task.
				if (variable != null && variable.getName() != null && variable.getName().startsWith("task")
						&& (isActive(variable) || !isEmpty(variable.getValue()))) {
					return true;
				}
			}
		}
		return value(variables, "onlyActiveTask") != null || value(variables, "onlyLoggedUserTask") != null;
	}

	/** The columns of the start and finish times, in milliseconds. */
	private static final Pattern TIME_COLUMN = Pattern.compile("[pa]\\.(started|activated|laststatetime)");

	/**
	 * Maps the view's fixed variable names to columns of the search join; searchWhere treats every
	 * other name as a column of the process index table.
	 */
	private static final Map<String, String> STANDARD_COLUMNS = new HashMap<>();
	static {
		STANDARD_COLUMNS.put("procName", "p.name");
		STANDARD_COLUMNS.put("procDescr", "p.description");
		STANDARD_COLUMNS.put("procInitiator", "p.resourcerequesterid");
		STANDARD_COLUMNS.put("procStateSelect", "ps.name");
		STANDARD_COLUMNS.put("procStart", "p.started");
		STANDARD_COLUMNS.put("procFinish", "p.laststatetime");
		STANDARD_COLUMNS.put("taskName", "a.name");
		STANDARD_COLUMNS.put("taskStateSelect", "ast.name");
		STANDARD_COLUMNS.put("taskUser", "a.resourceid");
		STANDARD_COLUMNS.put("taskStart", "a.activated");
		STANDARD_COLUMNS.put("taskFinish", "a.laststatetime");
	}

	/**
	 * The FROM and WHERE part of the search with its parameters. Process variables are looked up in the process
	 * index table of the chosen definition (variable "procDefId").
	 */
	private static String searchWhere(Connection connection, AdvanceVariableForm[] variables, String userName,
			boolean checkRights, List<Object> params) throws SQLException {
		String procDefId = value(variables, "procDefId");
		boolean tasks = isTaskSearch(variables);
		StringBuilder sql = new StringBuilder(" from processes p join processdefinitions pd on pd.objectid = "
				+ "p.processdefinition join processstates ps on ps.objectid = p.state");
		// Activities are joined only for task searches, so a process search gives one row per
		// process.
		if (tasks) {
			sql.append(" join activities a on a.process = p.objectid join activitystates ast on ast.objectid = a.state");
		}
		String idxTable = null;
		if (procDefId != null) {
			// The index table is joined only when its name passes SQL_NAME and the table exists;
			// otherwise idxTable stays null and process variables are ignored below. The left join
			// keeps processes that have no index row.
			idxTable = DBUtils.getProcessTypesTable(procDefId);
			if (SQL_NAME.matcher(idxTable).matches() && tableExists(connection, idxTable)) {
				sql.append(" left join ").append(idxTable).append(" i on i.processid = p.id");
			} else {
				idxTable = null;
			}
		}
		sql.append(" where 1 = 1");
		if (procDefId != null) {
			sql.append(" and pd.processdefinitionid = ?");
			params.add(procDefId);
		}
		if (tasks && value(variables, "onlyActiveTask") != null) {
			// Keeps only tasks in the two state ids listed.
			sql.append(" and a.state in (1000001, 1000003)");
		}
		if (tasks && value(variables, "onlyLoggedUserTask") != null) {
			sql.append(" and a.resourceid = ?");
			params.add(userName);
		}
		// The user must have started the process or hold an assignment in it; userName is bound
		// twice, once for each question mark.
		if (checkRights) {
			sql.append(" and (p.resourcerequesterid = ? or exists (select 1 from assignmentstable asg where "
					+ "asg.activityprocessid = p.id and asg.resourceid = ?))");
			params.add(userName);
			params.add(userName);
		}
		if (variables != null) {
			for (AdvanceVariableForm variable : variables) {
				// procDefId and processType choose the definition and are not filter columns.
				if (variable == null || isEmpty(variable.getName()) || "procDefId".equals(variable.getName())
						|| "processType".equals(variable.getName())) {
					continue;
				}
				String column = STANDARD_COLUMNS.get(variable.getName());
				if (column == null) {
					// Other names become i.<name> only when the index table is joined and the name
					// is a plain SQL name.
					if (idxTable == null || !SQL_NAME.matcher(variable.getName()).matches()) {
						continue;
					}
					column = "i." + variable.getName();
				}
				// Task columns would not resolve without the activity join, so process searches
				// skip them.
				if (column.startsWith("a.") || column.startsWith("ast.")) {
					if (!tasks) {
						continue;
					}
				}
				String v1 = variable.getValue();
				String v2 = variable.getValue2();
				// Range mode applies when either bound is filled. Example: integer index column
				// amount with "10" and "20" gives "i.amount >= cast(? as numeric) and i.amount <=
				// cast(? as numeric)".
				if (SearchMode.RANGE.name().equals(variable.getSearchMode()) && (!isEmpty(v1) || !isEmpty(v2))) {
					// start and finish times (milliseconds) and date variables compare as dates, numbers as numbers,
					// unless a bound does not read as one: then as text
					boolean millis = TIME_COLUMN.matcher(column).matches();
					// Time columns hold milliseconds and count as timestamps; index columns take
					// their type from the catalog; other standard columns get "" and so compare as
					// text.
					String type = millis ? "timestamp" : column.startsWith("i.") ? columnType(connection, idxTable, variable.getName()) : "";
					boolean date = (type.startsWith("timestamp") || "date".equals(type)) && reads(v1, true) && reads(v2, true);
					boolean number = type.matches("bigint|integer|smallint|numeric|real|double precision") && reads(v1, false)
							&& reads(v2, false);
					// Milliseconds are divided by 1000.0 because to_timestamp takes seconds.
					String compared = millis && date ? "to_timestamp(" + column + " / 1000.0)" : date || number ? column
							: "cast(" + column + " as varchar)";
					String bound = date ? "cast(? as timestamp)" : number ? "cast(? as numeric)" : "?";
					if (!isEmpty(v1)) {
						sql.append(" and ").append(compared).append(" >= ").append(bound);
						params.add(v1.trim());
					}
					if (!isEmpty(v2)) {
						// a day without a time takes in the whole day
						sql.append(" and ").append(compared).append(date && !v2.contains(":") ? " < cast(? as date) + 1" : " <= " + bound);
						params.add(v2.trim());
					}
				} else if (!isEmpty(v1)) {
					// Outside range mode a value matches as a substring of the column's text,
					// ignoring letter case.
					sql.append(" and lower(cast(").append(column).append(" as varchar)) like ?");
					params.add(like(v1));
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Searches processes (or their tasks when a task column or task option is used) by the view's variables.
	 * The count query (with the same parameters) is put into countQuery for getSizeAdavanceProcessSearch.
	 */
	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName,
			int pageSize, int offset, int sortOrderType, String sortColumnName, Vector countQuery,
			boolean checkRights, HttpServletRequest request, Long viewId) {
		return search(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQuery, checkRights);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName,
			int pageSize, int offset, int sortOrderType, String sortColumnName, Vector countQuery,
			boolean checkRights, boolean export, HttpServletRequest request, Long viewId) {
		return search(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQuery, checkRights);
	}

	public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName,
			int pageSize, int offset, int sortOrderType, String sortColumnName, Vector<String> countQuery,
			boolean checkRights, boolean export, HttpServletRequest request, boolean groupOperations,
			boolean allPages, Long viewId) {
		return search(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQuery, checkRights);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] variables, String userName, int pageSize,
			int offset, int sortOrderType, String sortColumnName, Vector countQuery, boolean checkRights) {
		// searchWhere decides this again from the same variables, so the selected task columns and
		// the activity join always agree.
		boolean tasks = isTaskSearch(variables);
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			List<Object> params = new ArrayList<>();
			String where = searchWhere(connection, variables, userName, checkRights, params);
			// i.* is selected only when the index table was joined, which shows in the FROM text
			// through its alias.
			String idxColumns = where.contains(" i on ") ? ", i.*" : "";
			String select = "select p.id as procid, pd.processdefinitionid as procdefid, p.name as procname, "
					+ "p.description as procdescr, p.resourcerequesterid as procinitiator, ps.name as procstateselect, "
					+ "p.started as procstart, p.laststatetime as procfinish"
					+ (tasks ? ", a.id as activityid, a.activitydefinitionid as activitydefinitionid, a.name as "
							+ "taskname, ast.name as taskstateselect, a.resourceid as taskuser, a.activated as "
							+ "taskstart, a.laststatetime as taskfinish" : "")
					+ idxColumns + where;
			// The sort uses a standard column, else a plain index column name when the index table
			// is joined, else the creation time; task columns also fall back to it in a process
			// search.
			String order = STANDARD_COLUMNS.get(sortColumnName);
			if (order == null && sortColumnName != null && idxColumns.length() > 0
					&& SQL_NAME.matcher(sortColumnName).matches()) {
				order = "i." + sortColumnName;
			}
			if (order == null || (!tasks && (order.startsWith("a.") || order.startsWith("ast.")))) {
				order = "p.created";
			}
			// 1 = descending, 2 = ascending (0, no sort chosen, ascending)
			select += " order by " + order + (sortOrderType == 1 ? " desc" : " asc")
					+ (pageSize > 0 ? " limit " + pageSize + " offset " + Math.max(offset, 0) : "");
			if (countQuery != null) {
				countQuery.clear();
				// new String makes a distinct object because the map's keys are weak and compared
				// by identity: the parameters stay findable only while the caller keeps this same
				// String from countQuery.
				String count = new String("select count(*)" + where);
				COUNT_QUERY_PARAMETERS.put(count, new ArrayList<>(params));
				countQuery.add(count);
			}
			ArrayList<AdvanceSearchResult> results = new ArrayList<>();
			for (Map<String, Object> row : selectRows(connection, select, params)) {
				AdvanceSearchResult result = new AdvanceSearchResult();
				result.setProcessId((String) row.get("procid"));
				result.setProcessDefinitionId((String) row.get("procdefid"));
				if (tasks) {
					result.setActivityId((String) row.get("activityid"));
					result.setActivityDefinitionId((String) row.get("activitydefinitionid"));
				}
				result.setUserName(userName);
				if (variables != null) {
					for (AdvanceVariableForm variable : variables) {
						if (!isActive(variable) || isEmpty(variable.getName())) {
							continue;
						}
						// Labels are lower-cased, so variable "procName" reads key procname and
						// index variables read their lower-case column.
						Object value = row.get(variable.getName().toLowerCase());
						// Numbers from the start and finish columns are milliseconds and display
						// as date-times; other numbers get type float, everything else text.
						boolean time = value instanceof Number
								&& TIME_COLUMN.matcher(String.valueOf(STANDARD_COLUMNS.get(variable.getName()))).matches();
						AdvanceSearchResult.AdvanceVariable column = result.new AdvanceVariable(variable.getName(),
								value == null ? "" : String.valueOf(value));
						column.setPosition(variable.getPosition());
						column.setViewname(variable.getViewname());
						column.setDisplayValue(value == null ? "" : time ? new Timestamp(((Number) value).longValue())
								.toLocalDateTime().format(ReportExecutor.DATE_TIME) : String.valueOf(value));
						column.setType(value instanceof Number && !time ? "float" : "text");
						result.getAlVariables().add(column);
					}
				}
				results.add(result);
			}
			return results;
		});
	}

	/**
	 * The number of hits of a search; countQuery is the one that AdavanceProcessSearch gave for these variables.
	 */
	public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, String countQuery) {
		// Parameters are found only for the exact String object handed out. An equal text from
		// elsewhere misses, and the count is then rebuilt from the variables, checking rights when
		// that text contains the assignment check.
		List<Object> countParameters = getCountQueryParameters(countQuery);
		if (countParameters != null) {
			return TransactionWrapper.get().doInJdbcConnection(
					connection -> (int) selectCount(connection, countQuery, countParameters));
		}
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			List<Object> params = new ArrayList<>();
			String where = searchWhere(connection, variables, userName, countQuery != null
					&& countQuery.contains("asg.resourceid"), params);
			return (int) selectCount(connection, "select count(*)" + where, params);
		});
	}

	/**
	 * The parameters of a count query that AdavanceProcessSearch left in countQuery (that same String object);
	 * null for any other text.
	 */
	public static List<Object> getCountQueryParameters(String countQuery) {
		// Lookup is by identity through the weak keys, so an equal but different String gives
		// null.
		return countQuery == null ? null : COUNT_QUERY_PARAMETERS.get(countQuery);
	}

	public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName) {
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			List<Object> params = new ArrayList<>();
			// This overload always checks rights.
			String where = searchWhere(connection, variables, userName, true, params);
			return (int) selectCount(connection, "select count(*)" + where, params);
		});
	}
}
