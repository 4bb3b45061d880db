package com.talrarex.util;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Legacy helpers about users: who holds a role, group or process, a user's organizational units and page size,
 * and the scheduled change of a login.
 */
public class UsersManagement {

	private static final Logger log = LoggerFactory.getLogger(UsersManagement.class);

	private static final int DEFAULT_PAGE_SIZE = 20;

	// Engine tables that store a user name, renamed with the login
	private static final String[] LOGIN_UPDATES = {
			"UPDATE usertable SET userid = :newName WHERE userid = :oldName",
			"UPDATE resourcestable SET username = :newName WHERE username = :oldName",
			"UPDATE assignmentstable SET resourceid = :newName WHERE resourceid = :oldName",
			"UPDATE activities SET resourceid = :newName WHERE resourceid = :oldName",
			"UPDATE processes SET resourcerequesterid = :newName WHERE resourcerequesterid = :oldName" };

	private final String packageId;

	public UsersManagement() {
		this(null);
	}

	// Roles are then looked up within this package
	public UsersManagement(String packageId) {
		this.packageId = packageId;
	}

	public static int getUserDefinedPageSize(String userName) {
		if (StringUtils.isBlank(userName)) {
			return DEFAULT_PAGE_SIZE;
		}
		return SpringContext.getBean(UserSettingsService.class).getUserPageSize(userName);
	}

	// Names of the active users holding a position with the role (id of the role entity)
	public ArrayList<String> GetAllUsersForRole(Long roleId) {
		return query("SELECT DISTINCT u.userName FROM User u JOIN u.positions p JOIN p.roles r"
				+ " WHERE r.id = :id AND (u.active IS NULL OR u.active = true)"
				+ (packageId != null ? " AND (r.packageId IS NULL OR r.packageId = :packageId)" : "")
				+ " ORDER BY u.userName", roleId);
	}

	// Names of the active users of the group
	public ArrayList<String> GetAllUsersForGroup(String groupName) {
		return inTransaction(session -> new ArrayList<>(
				SpringContext.getBean(UserFinder.class).findUserNamesByGroups(Collections.singletonList(groupName))));
	}

	// Names of the active users holding any role of the process definition
	public ArrayList<String> GetAllUsersForProcess(String processDefId) {
		return query("SELECT DISTINCT u.userName FROM User u JOIN u.positions p JOIN p.roles r"
				+ " WHERE r.processDefId = :id AND (u.active IS NULL OR u.active = true)"
				+ (packageId != null ? " AND (r.packageId IS NULL OR r.packageId = :packageId)" : "")
				+ " ORDER BY u.userName", processDefId);
	}

	// Definition ids of the processes in whose roles the user holds a position
	public ArrayList<String> GetAllProcessDefinitionForUser(String userName) {
		return query("SELECT DISTINCT r.processDefId FROM User u JOIN u.positions p JOIN p.roles r"
				+ " WHERE u.userName = :id AND r.processDefId IS NOT NULL"
				+ (packageId != null ? " AND (r.packageId IS NULL OR r.packageId = :packageId)" : ""), userName);
	}

	// Names of the organizational units of the user's positions
	public ArrayList<String> getUserOUs(String userName) {
		return query("SELECT DISTINCT ou.name FROM User u JOIN u.positions p JOIN p.organizationalUnit ou"
				+ " WHERE u.userName = :id ORDER BY ou.name", userName);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> query(String hql, Object id) {
		return inTransaction(session -> {
			org.hibernate.query.Query<String> query = session.createQuery(hql).setParameter("id", id);
			if (packageId != null && hql.contains(":packageId")) {
				query.setParameter("packageId", packageId);
			}
			return new ArrayList<>(query.list());
		});
	}

	private static <T> T inTransaction(java.util.function.Function<Session, T> work) {
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return template.execute(status -> work.apply(SpringContext.getBean(SessionFactory.class).getCurrentSession()));
	}

	/**
	 * Scheduled task: renames the login oldName to newName (ordered by loggedUserName) in the user table and the
	 * workflow engine's tables, and ends the sessions of the old login.
	 */
	public static void ChangeUserLogin(String oldName, String newName, String loggedUserName) {
		log.info("Changing login {} to {} (ordered by {})", oldName, newName, loggedUserName);
		if (StringUtils.isBlank(oldName) || StringUtils.isBlank(newName)) {
			throw new IllegalArgumentException("Both logins must be given");
		}
		inTransaction(session -> {
			if (SpringContext.getBean(UserFinder.class).findByUserName(newName) != null) {
				throw new IllegalStateException("User '" + newName + "' already exists");
			}
			for (String sql : LOGIN_UPDATES) {
				session.createNativeQuery(sql).setParameter("newName", newName).setParameter("oldName", oldName)
						.executeUpdate();
			}
			return null;
		});
		UserInfoCache.get().clear(oldName);
		SessionManager.invalidateSession(oldName, true);
	}
}
