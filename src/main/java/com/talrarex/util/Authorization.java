package com.talrarex.util;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rights of users and groups over the rights tree (table pm_rights, entity {@link Right}).
 * A right on a node covers its whole subtree. checkRight answers 0 when the node is covered
 * (full rights), 1 when only nodes below it are held (partial rights) and -1 when neither.
 * Unless only the resource's own rights are asked for, a user also has the rights of its groups
 * and of the resource "*" (every user).
 */
public class Authorization {

	private static final Logger log = LoggerFactory.getLogger(Authorization.class);

	public static final int FULL = 0;
	public static final int PARTIAL = 1;
	public static final int NONE = -1;

	private static final String EVERY_USER = "*";

	// Rights of one resource as read last, keyed by "u:" or "g:" + name; dropped on every change.
	private static final Map<String, List<String>> rightsTrees = new ConcurrentHashMap<String, List<String>>();

	private Authorization() {
	}

	// ---- checks ----

	public static int checkRight(String level, String resourceName, boolean isGroup, boolean ownOnly) throws SQLException {
		try {
			return check(level, resourceName, isGroup, ownOnly);
		} catch (JDBCException e) {
			throw e.getSQLException();
		}
	}

	// SQL errors come as Hibernate's JDBCException.
	private static int check(String level, String resourceName, boolean isGroup, boolean ownOnly) {
		return TransactionWrapper.get().doInJdbcConnection(
				(TransactionWrapper.JdbcCallable<Integer>) con -> checkRight(con, level, resourceName, isGroup, ownOnly));
	}

	public static int checkRight(Connection con, String level, String resourceName, boolean isGroup, boolean ownOnly) throws SQLException {
		String normalized = Right.normalize(level);
		List<String> held = new ArrayList<String>(getLevels(con, resourceName, isGroup));
		if (!isGroup && !ownOnly) {
			if (!EVERY_USER.equals(resourceName)) {
				held.addAll(getLevels(con, EVERY_USER, false));
			}
			for (String group : GetGroups(con, resourceName)) {
				held.addAll(getLevels(con, group, true));
			}
		}
		return evaluate(normalized, held);
	}

	/**
	 * Checks against rights read before (see getResourceRights): the user's map and one map per
	 * group.
	 */
	public static int checkRight(String level, Map<String, Right> userRights, List<Map<String, Right>> groupRights) {
		List<String> held = new ArrayList<String>(userRights.keySet());
		if (groupRights != null) {
			for (Map<String, Right> rights : groupRights) {
				held.addAll(rights.keySet());
			}
		}
		return evaluate(Right.normalize(level), held);
	}

	public static int CheckRight(String level, String resourceName, boolean isGroup) {
		return check(level, resourceName, isGroup, false);
	}

	public static int CheckRight(String level, String resourceName, boolean isGroup, boolean ownOnly) {
		return check(level, resourceName, isGroup, ownOnly);
	}

	/** Whether the user holds the right, or a right below it (CheckRight gives FULL or PARTIAL). */
	public static boolean hasFullOrPartialRight(String level, String userName) {
		int result = CheckRight(level, userName, false);
		return result == FULL || result == PARTIAL;
	}

	public static int CheckRight(String level, String resourceName, boolean isGroup, Connection con) {
		try {
			return checkRight(con, level, resourceName, isGroup, false);
		} catch (SQLException e) {
			throw new JDBCException("Rights check failed", e);
		}
	}

	private static int evaluate(String normalizedLevel, List<String> held) {
		int result = NONE;
		for (String right : held) {
			if (normalizedLevel.equals(right) || normalizedLevel.startsWith(right + ".")) {
				return FULL;
			}
			if (right.startsWith(normalizedLevel + ".")) {
				result = PARTIAL;
			}
		}
		return result;
	}

	public static boolean checkIsUserAdmin(String userName) {
		return check(RightTreeBuilder.builder().system().admin().build(), userName, false, false) == FULL;
	}

	public static boolean hasGlobalArchiveRights(String userName) {
		return check(RightTreeBuilder.builder().system().archive().build(), userName, false, false) == FULL;
	}

	public static boolean hasAccessToProcess(String userName, String processDefId) {
		return check(RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(),
				userName, false, false) == FULL;
	}

	/**
	 * Read rights on the document class of the file; with AUTHORIZE_USER_FOR_FILE off every file may
	 * be read.
	 */
	public static boolean hasRightsToReadFile(String userName, Long fileId) {
		if (!SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE)) {
			return true;
		}
		WfFile file = SpringContext.getBean(FileService.class).getFile(fileId, "documentClass");
		if (file == null || file.getDocumentClass() == null) {
			return false;
		}
		return check(RightTreeBuilder.builder().system().archive().docClasses().custom(file.getDocumentClass().getId()).read().build(),
				userName, false, false) == FULL;
	}

	// The process right key only says from which process the file was opened; the read right decides.
	public static boolean hasRightsToReadFile(String userName, Long fileId, String processRightKey) {
		return hasRightsToReadFile(userName, fileId);
	}

	public static boolean hasRightsToModifyFile(String userName, Long documentClassId) {
		return check(RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).modify().build(),
				userName, false, false) == FULL;
	}

	/**
	 * The detach setting the resource holds on the document class: ALWAYS, ONLY_ADDED_HERE or
	 * DEFAULT when it holds neither.
	 */
	public static DocumentDetachProtectionTypes getDocumentDetachRight(Long documentClassId, String resourceName, boolean isGroup, boolean ownOnly) {
		String docClass = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build();
		if (check(docClass + "." + DocumentDetachProtectionTypes.ALWAYS.getRightSubPath(), resourceName, isGroup, ownOnly) == FULL) {
			return DocumentDetachProtectionTypes.ALWAYS;
		}
		if (check(docClass + "." + DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath(), resourceName, isGroup, ownOnly) == FULL) {
			return DocumentDetachProtectionTypes.ONLY_ADDED_HERE;
		}
		return DocumentDetachProtectionTypes.DEFAULT;
	}

	/**
	 * Whether the user may detach the document from its process or activity: with the class's "detach
	 * always" right any document, with "only added here" the documents added at that place, otherwise only
	 * the documents the user attached.
	 */
	public static boolean hasRightsToDetachDocument(ActivityDocument activityDocument, String userName, Long documentClassId) {
		switch (getDocumentDetachRight(documentClassId, userName, false, false)) {
			case ALWAYS:
				return true;
			case ONLY_ADDED_HERE:
				return activityDocument.isAddedHere();
			default:
				return activityDocument.getUser() != null && userName != null
						&& userName.equals(activityDocument.getUser().getUserName());
		}
	}

	// ---- reading ----

	/**
	 * Names of the groups the user belongs to (engine tables grouptable, groupuser, usertable).
	 */
	public static List<String> GetGroups(Connection con, String userName) throws SQLException {
		List<String> groups = new ArrayList<String>();
		try (PreparedStatement ps = con.prepareStatement("SELECT g.name FROM grouptable g"
				+ " JOIN groupuser gu ON gu.groupid = g.objectid JOIN usertable u ON u.objectid = gu.userid"
				+ " WHERE u.userid = ? ORDER BY g.name")) {
			ps.setString(1, userName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					groups.add(rs.getString(1));
				}
			}
		}
		return groups;
	}

	/**
	 * The resource's own rights keyed by their path.
	 */
	public static Map<String, Right> getResourceRights(Connection con, String resourceName, boolean isGroup) throws SQLException {
		Map<String, Right> rights = new LinkedHashMap<String, Right>();
		for (String level : getLevels(con, resourceName, isGroup)) {
			rights.put(level, new Right(level, resourceName, isGroup));
		}
		return rights;
	}

	/**
	 * Users (isGroup false) or groups (true) that hold exactly this right, mapped to the right.
	 */
	public static Map<String, String> ListRight(String level, boolean isGroup) {
		Map<String, String> result = new HashMap<String, String>();
		for (String resource : listRights(level, isGroup)) {
			result.put(resource, Right.normalize(level));
		}
		return result;
	}

	public static Set<String> listRights(String level, boolean isGroup) {
		return TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcCallable<Set<String>>) con -> {
			Set<String> resources = new LinkedHashSet<String>();
			try (PreparedStatement ps = con.prepareStatement(
					"SELECT resourcename FROM pm_rights WHERE rightlevel = ? AND isgroup = ? ORDER BY resourcename")) {
				ps.setString(1, Right.normalize(level));
				ps.setBoolean(2, isGroup);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						resources.add(rs.getString(1));
					}
				}
			}
			return resources;
		});
	}

	private static List<String> getLevels(Connection con, String resourceName, boolean isGroup) throws SQLException {
		String key = cacheKey(resourceName, isGroup);
		List<String> levels = rightsTrees.get(key);
		if (levels != null) {
			return levels;
		}
		levels = new ArrayList<String>();
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT rightlevel FROM pm_rights WHERE resourcename = ? AND isgroup = ?")) {
			ps.setString(1, resourceName);
			ps.setBoolean(2, isGroup);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					levels.add(rs.getString(1));
				}
			}
		}
		rightsTrees.put(key, levels);
		return levels;
	}

	// ---- changes ----

	public static void addRight(String level, String resourceName, boolean isGroup) {
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> addRight(session, level, resourceName, isGroup));
		rightsTrees.clear();
	}

	// Adding a right that the resource already holds changes nothing, whatever the last flag says.
	public static void AddRight(String level, String resourceName, boolean isGroup, boolean skipExisting) {
		addRight(level, resourceName, isGroup);
	}

	public static void addRight(Session session, String level, String resourceName, boolean isGroup) {
		String normalized = Right.normalize(level);
		Long count = session.createQuery("select count(r) from Right r where r.level = :level"
				+ " and r.resourceName = :resource and r.group = :isGroup", Long.class)
				.setParameter("level", normalized)
				.setParameter("resource", resourceName)
				.setParameter("isGroup", isGroup)
				.uniqueResult();
		if (count == 0) {
			session.save(new Right(normalized, resourceName, isGroup));
			session.flush();
			log.info("Right {} added to {} {}", normalized, isGroup ? "group" : "user", resourceName);
		}
		rightsTrees.clear();
	}

	public static boolean deleteRight(String level, String resourceName, boolean isGroup) {
		return deleteRight(level, resourceName, isGroup, new String[0]);
	}

	public static boolean deleteRight(String level, String resourceName, boolean isGroup, String[] excludedRights) {
		boolean deleted = TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<Boolean>) session -> deleteRight(session, level, resourceName, isGroup, excludedRights));
		rightsTrees.clear();
		return deleted;
	}

	/**
	 * Deletes the right and every right below it, except those matching one of the excluded SQL
	 * LIKE patterns (e.g. "system.archive.docclasses%"). True when something was deleted.
	 */
	public static boolean deleteRight(Session session, String level, String resourceName, boolean isGroup, String[] excludedRights) {
		String normalized = Right.normalize(level);
		StringBuilder hql = new StringBuilder("delete from Right r where r.resourceName = :resource and r.group = :isGroup"
				+ " and (r.level = :level or r.level like :below)");
		int count = excludedRights == null ? 0 : excludedRights.length;
		for (int i = 0; i < count; i++) {
			hql.append(" and r.level not like :excluded").append(i);
		}
		org.hibernate.query.Query<?> query = session.createQuery(hql.toString())
				.setParameter("resource", resourceName)
				.setParameter("isGroup", isGroup)
				.setParameter("level", normalized)
				.setParameter("below", RightsManager.escapeLike(normalized) + ".%");
		for (int i = 0; i < count; i++) {
			query.setParameter("excluded" + i, excludedRights[i]);
		}
		int deleted = query.executeUpdate();
		rightsTrees.clear();
		log.info("{} right(s) {} deleted from {} {}", deleted, normalized, isGroup ? "group" : "user", resourceName);
		return deleted > 0;
	}

	/**
	 * Forgets the rights read for the resource, so the next check reads them again.
	 */
	public static void clearRightsTree(String resourceName) {
		rightsTrees.remove(cacheKey(resourceName, false));
		rightsTrees.remove(cacheKey(resourceName, true));
	}


	/**
	 * The condition (SQL over the class's index table) that a document of the class must meet for the user: the
	 * conditions that the user and each of his groups hold on the class, joined by that resource's logical
	 * connection, and the resources joined by OR. Empty when none of them holds a condition. The prefix goes before
	 * every index column (a table alias with its dot, or a blank).
	 */
	public static String GetDocClassConditionProtection(String prefix, String userName, String docClassId) {
		Long classId = Long.valueOf(docClassId);
		List<String> resourceConditions = new ArrayList<String>();
		List<String> groups = TransactionWrapper.get().doInJdbcConnection(
				(TransactionWrapper.JdbcCallable<List<String>>) con -> GetGroups(con, userName));
		DocumentProtectionService protectionService = SpringContext.getBean(DocumentProtectionService.class);
		Map<String, Boolean> resources = new LinkedHashMap<String, Boolean>();
		resources.put(userName, false);
		for (String group : groups) {
			resources.put(group, true);
		}
		TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			for (Map.Entry<String, Boolean> resource : resources.entrySet()) {
				List<String> conditions = new ArrayList<String>();
				for (DocumentProtection protection : protectionService.getDocumentProtectionForResource(resource.getKey(),
						resource.getValue(), classId)) {
					String condition = toCondition(protection, userName);
					if (condition != null && !condition.isEmpty()) {
						conditions.add("(" + condition.replaceAll("(idx000\\d+)", Matcher.quoteReplacement(prefix) + "$1") + ")");
					}
				}
				if (!conditions.isEmpty()) {
					DocumentClassProtection settings = protectionService.getDocumentClassProtection(
							new DocumentClassProtectionPk(classId, resource.getValue(), resource.getKey()));
					String connection = settings != null && "AND".equalsIgnoreCase(settings.getLogicalConnection()) ? "AND" : "OR";
					resourceConditions.add("(" + String.join(" " + connection + " ", conditions) + ")");
				}
			}
		});
		return String.join(" OR ", resourceConditions);
	}

	// A comparison is stored as SQL; the unit types name the index column that must hold one of the user's units.
	private static String toCondition(DocumentProtection protection, String userName) {
		DocumentAuthorizationConditionType type = DocumentAuthorizationConditionType.getType(protection.getConditionType());
		if (type == null || type.isComparison()) {
			return protection.getCondition();
		}
		OrganizationalUnitFinder finder = SpringContext.getBean(OrganizationalUnitFinder.class);
		boolean below = type == DocumentAuthorizationConditionType.USERSUBOUS || type == DocumentAuthorizationConditionType.USERSUBOUSYMBOLS;
		boolean symbols = type == DocumentAuthorizationConditionType.USEROUSYMBOLS || type == DocumentAuthorizationConditionType.USERSUBOUSYMBOLS;
		List<OrganizationalUnit> units = below ? finder.getSubOrganizationalUnitsForUser(userName) : finder.findByUserName(userName);
		List<String> values = new ArrayList<String>();
		for (OrganizationalUnit unit : units) {
			String value = symbols ? unit.getSymbol() : unit.getName();
			if (value != null) {
				values.add("'" + value.replace("'", "''") + "'");
			}
		}
		return values.isEmpty() ? "1 = 0" : protection.getCondition() + " IN (" + String.join(",", values) + ")";
	}

	private static String cacheKey(String resourceName, boolean isGroup) {
		return (isGroup ? "g:" : "u:") + resourceName;
	}
}
