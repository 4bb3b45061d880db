package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.util.SpringContext;

/**
 * The audit service bean for the audit servlets, which Spring does not create.
 */
public final class AuditServiceFactory {

	private AuditServiceFactory() {
	}

	public static AuditService getAuditService() {
		return SpringContext.getBean(AuditService.class);
	}
}
