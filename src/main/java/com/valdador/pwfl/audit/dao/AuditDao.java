package com.valdador.pwfl.audit.dao;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.support.EditableDao;

import java.util.Date;
import java.util.HashMap;

/**
 * The stored audits (pm_audits).
 */
public interface AuditDao extends EditableDao<Audit, Long> {

	// one page of the matching audits ordered by an Audit property, with the number of all matches
	AuditFetchResult getAudits(String orderBy, boolean asc, int offset, int limit, FilterConfig filterConfig);

	Audit getAudit(Long auditId);

	// audit type name -> average duration in ms, for the types that have entries
	HashMap<String, Long> getAvgDurations();

	int deleteAudits(Date date);

	int deleteAudits(Date dateFrom, Date dateTo);

	int deleteAudits(String userId);
}
