package com.valdador.pwfl.audit.util;

/**
 * The fields of AuditDto that an audit list can be sorted by, with the Audit property of each.
 */
public enum AuditSortProperty {
	TYPE("auditType"),
	STARTED("auditStarted"),
	STOPPED("auditStopped"),
	DURATION("auditDuration"),
	SUCCESS("auditSuccess"),
	IP_ADDRESS("ipAddress"),
	THREAD("threadId"),
	USER_NAME("userId");

	private final String column;

	AuditSortProperty(String column) {
		this.column = column;
	}

	public String getColumn() {
		return column;
	}
}
