package com.valdador.pwfl.audit.form;

import com.valdador.pwfl.audit.AuditParam;

import java.util.List;

/**
 * Splits the stored parameter string of an audit into its readable details.
 */
public interface AuditDetailsHandler {

	List<AuditParam> decompose(String auditParams);
}
