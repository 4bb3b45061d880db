package com.valdador.pwfl.audit;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

/**
 * The stored audits that match a filter, one page of them sorted by an Audit property.
 */
public interface AuditCoreService {

	CountedResult<AuditDtoCore> getAudits(FilterConfigCore filterConfigCore, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection);
}
