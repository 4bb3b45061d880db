package com.valdador.pwfl.audit;

/**
 * Stores a finished audit entry.
 */
public interface AuditExecutor {

	void log(AuditWrapper wrapper);
}
