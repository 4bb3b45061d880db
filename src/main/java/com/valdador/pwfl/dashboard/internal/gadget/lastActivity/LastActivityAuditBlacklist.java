package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audit types that the last-activity gadget leaves out: signing in and out, and the dashboard's own load audits.
 */
public final class LastActivityAuditBlacklist {

	public static final List<String> BLACKLISTED_AUDITS = Collections.unmodifiableList(Arrays.asList(
			AuditTypes.AUDIT_LOG_IN.name(),
			AuditTypes.AUDIT_LOG_IN_API.name(),
			AuditTypes.AUDIT_LOG_IN_UNIVERSAL_PASSWORD.name(),
			AuditTypes.AUDIT_LOG_OUT.name(),
			AuditTypes.AUDIT_AUTO_LOG_IN.name(),
			AuditTypes.AUDIT_AUTO_LOG_OUT.name(),
			AuditTypes.AUDIT_BASIC_AUTH.name(),
			AuditTypes.AUDIT_SECURITY.name(),
			"dashboard.audit.dashboardloaded",
			"gadget.audit.gadgetloading"));

	private LastActivityAuditBlacklist() {
	}
}
