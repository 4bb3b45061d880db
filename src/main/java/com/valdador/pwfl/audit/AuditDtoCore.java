package com.valdador.pwfl.audit;

import lombok.Builder;
import lombok.Getter;

/**
 * An audit entry as the audit service hands it to other code (see Audit.toAuditDtoCore).
 */
@Getter
@Builder
public class AuditDtoCore {

	private final long id;
	private final String userId;
	private final String ipAddress;
	private final String threadId;
	private final String auditType;
	private final long auditStarted;
	private final long auditStopped;
	private final long auditDuration;
	private final boolean auditSuccess;
	private final String auditParams;
	private final String auditCategory;
}
