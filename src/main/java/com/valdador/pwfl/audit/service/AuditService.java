package com.valdador.pwfl.audit.service;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;

import java.util.Date;
import java.util.HashMap;

/**
 * Browsing and cleaning up the stored audits.
 */
public interface AuditService {

	AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig);

	// null when there is no audit with this id
	Audit getAudit(Long lAuditId);

	HashMap<String, Long> getAvgDurations();

	// audits started at or before the date; the number removed
	int deleteAudits(Date date);

	int deleteAudits(Date dateFrom, Date dateTo);

	int deleteAudits(String userId);
}
