package com.talrarex.database.authorization;

import java.util.List;

import org.hibernate.Session;

/**
 * Reads stored rights through the caller's Hibernate session.
 */
public class RightsManager {

	private RightsManager() {
	}

	/**
	 * The resource's own rights whose path starts with the given prefix (case of the named nodes
	 * ignored), ordered by path.
	 */
	public static List<Right> getRightHierarchy(Session session, String resourceName, boolean isGroup, String levelPrefix) {
		return session.createQuery("from Right r where r.resourceName = :resource and r.group = :isGroup"
				+ " and r.level like :prefix order by r.level", Right.class)
				.setParameter("resource", resourceName)
				.setParameter("isGroup", isGroup)
				.setParameter("prefix", escapeLike(Right.normalize(levelPrefix)) + "%")
				.list();
	}

	public static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
