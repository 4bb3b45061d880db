package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.dto.AuditDto;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditSortProperty;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Read access to the stored audits for other code and plugins: audits started and stopped within a period, as
 * DTOs with their translated details.
 */
public interface AuditFinder {

	CountedResult<AuditDto> getAuditsByTypes(List<AuditTypes> auditTypes, LocalDateTime auditStart,
			LocalDateTime auditStop, Integer offset, Integer limit, AuditSortProperty auditSortProperty,
			SortDirection sortDirection);

	CountedResult<AuditDto> getAuditsByCategories(List<AuditCategories> auditCategories, LocalDateTime auditStart,
			LocalDateTime auditStop, Integer start, Integer limit, AuditSortProperty auditSortProperty,
			SortDirection sortDirection);

	// audits of every type
	CountedResult<AuditDto> getAudits(LocalDateTime auditStart, LocalDateTime auditStop, Integer start, Integer limit,
			AuditSortProperty auditSortProperty, SortDirection sortDirection);
}
