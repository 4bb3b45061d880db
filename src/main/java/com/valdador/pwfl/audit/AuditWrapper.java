package com.valdador.pwfl.audit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * A finished audit entry as the audit builders make it. Handlers either log it themselves or leave it in the request
 * attribute "audit" (or the list "audits"), which AuditFilter logs after the request.
 */
public class AuditWrapper {

	private final String userId;
	private final String ipAddress;
	private final String threadId;
	private final String auditType;
	private final long auditStarted;
	private final long auditStopped;
	private final long auditDuration;
	private boolean auditSuccess;
	private final String auditParams;
	private final String auditCategory;

	public AuditWrapper(String userId, String ipAddress, String threadId, String auditType, long auditStarted,
			long auditStopped, boolean auditSuccess, String auditParams, String auditCategory) {
		this.userId = userId;
		this.ipAddress = ipAddress;
		this.threadId = threadId;
		this.auditType = auditType;
		this.auditStarted = auditStarted;
		this.auditStopped = auditStopped;
		this.auditDuration = auditStopped - auditStarted;
		this.auditSuccess = auditSuccess;
		this.auditParams = auditParams;
		this.auditCategory = auditCategory;
	}

	/**
	 * Stores the entry. Audit.log does not pass the address and thread on, so they go to the audit appender through
	 * the logging context.
	 */
	public void log() {
		boolean withAddress = StringUtils.isNotBlank(ipAddress);
		boolean withThread = StringUtils.isNotBlank(threadId);
		if (withAddress) {
			ThreadContext.put(AuditDatabaseAppender.IP_ADDRESS, ipAddress);
		}
		if (withThread) {
			ThreadContext.put(AuditDatabaseAppender.THREAD_ID, threadId);
		}
		try {
			Audit.create(this).log();
		} finally {
			if (withAddress) {
				ThreadContext.remove(AuditDatabaseAppender.IP_ADDRESS);
			}
			if (withThread) {
				ThreadContext.remove(AuditDatabaseAppender.THREAD_ID);
			}
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getAuditType() {
		return auditType;
	}

	public long getAuditStarted() {
		return auditStarted;
	}

	public long getAuditStopped() {
		return auditStopped;
	}

	public long getAuditDuration() {
		return auditDuration;
	}

	public boolean isAuditSuccess() {
		return auditSuccess;
	}

	// e.g. marking an entry built before a bulk operation as failed for the items that failed
	public void setAuditSuccess(boolean auditSuccess) {
		this.auditSuccess = auditSuccess;
	}

	public String getAuditParams() {
		return auditParams;
	}

	public String getAuditCategory() {
		return auditCategory;
	}
}
