package com.talrarex.database.authorization;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One granted right: a dot path in the rights tree (e.g. "system.archive.docclasses.5.read") held by
 * a user or a group ("*" as user name stands for every user). A right covers its whole subtree.
 */
@Entity
@Table(name = "pm_rights", uniqueConstraints = @UniqueConstraint(columnNames = { "rightlevel", "resourcename", "isgroup" }))
public class Right {

	// Named nodes of the tree; stored in lower case whatever case the caller wrote them in.
	private static final Set<String> NODES = new HashSet<String>(Arrays.asList("system", "admin", "archive", "docclasses",
			"links", "workflow", "processes", "create", "view", "delete", "stats", "history", "calendar", "reports",
			"useraccount", "plugins", "views", "read", "modify", "release", "process", "printing", "tasks"));

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "rightlevel", nullable = false, length = 500)
	private String level;

	@Column(name = "resourcename", nullable = false, length = 254)
	private String resourceName;

	@Column(name = "isgroup", nullable = false)
	private boolean group;

	public Right() {
	}

	public Right(String level, String resourceName, boolean group) {
		this.level = normalize(level);
		this.resourceName = resourceName;
		this.group = group;
	}

	/**
	 * Writes the named nodes of a path in lower case and keeps custom parts (ids) as given, so
	 * "System.Archive.DocClasses.5" and builder paths meet.
	 */
	public static String normalize(String level) {
		if (level == null) {
			return null;
		}
		String[] parts = level.trim().split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			String lower = parts[i].toLowerCase();
			sb.append(NODES.contains(lower) ? lower : parts[i]);
		}
		return sb.toString();
	}

	/**
	 * True when this right grants the given (normalized) level: the same node or an ancestor of it.
	 */
	public boolean covers(String normalizedLevel) {
		return normalizedLevel.equals(level) || normalizedLevel.startsWith(level + ".");
	}

	public Long getId() {
		return id;
	}

	public String getLevel() {
		return level;
	}

	public String getResourceName() {
		return resourceName;
	}

	public boolean isGroup() {
		return group;
	}
}
