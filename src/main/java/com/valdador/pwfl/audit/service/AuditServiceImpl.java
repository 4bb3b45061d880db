/*
 * Exposes audit queries, lookups, average durations and deletions, each a direct AuditDao
 * delegation in a Spring transaction. It also logs new audits and answers core-facing queries. The
 * core query converts a FilterConfigCore into a FilterConfig, reuses the internal getAudits
 * overload and maps the result to AuditDtoCore objects. The service holds no state besides the
 * injected DAO.
 */
package com.valdador.pwfl.audit.service;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditCoreService;
import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.AuditExecutor;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.FilterConfigCore;
import com.valdador.pwfl.audit.dao.AuditDao;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("auditService")
public class AuditServiceImpl extends EditableServiceImpl<Audit, Long, AuditDao> implements AuditService, AuditExecutor, AuditCoreService {

    /**
     * Setter injection fills the inherited dao field that every method here uses.
     */
    @Autowired
    @Override
    public void setDao(AuditDao dao) {
        this.dao = dao;
    }

    @Transactional
    public com.valdador.pwfl.audit.object.AuditFetchResult getAudits(String orderBy, boolean bAsc, int iOffset, int iLimit, FilterConfig filterConfig) {
        return this.dao.getAudits(orderBy, bAsc, iOffset, iLimit, filterConfig);
    }

    @Transactional
    public Audit getAudit(Long lAuditId) {
        return this.dao.getAudit(lAuditId);
    }

    @Transactional
    public HashMap<String, Long> getAvgDurations() {
        return this.dao.getAvgDurations();
    }

    @Transactional
    public int deleteAudits(Date date) {
        return this.dao.deleteAudits(date);
    }

    @Transactional
    public int deleteAudits(Date dateFrom, Date dateTo) {
        return this.dao.deleteAudits(dateFrom, dateTo);
    }

    @Transactional
    public int deleteAudits(String userId) {
        return this.dao.deleteAudits(userId);
    }

    public void log(AuditWrapper wrapper) {
        Audit.create(wrapper).log();
    }

    @Override
    @Transactional
    public CountedResult<AuditDtoCore> getAudits(FilterConfigCore filterConfigCore, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        FilterConfig filterConfig = FilterConfig.fromFilterConfigCore(filterConfigCore);
        // start and limit are unboxed to the int parameters, so a null value throws
        // NullPointerException. A null sortDirection counts as not ascending. The call stays
        // inside this method's transaction.
        AuditFetchResult auditFetchResult = getAudits(sortBy, sortDirection == SortDirection.ASC, start, limit, filterConfig);
        // The page of audits is mapped with toAuditDtoCore, and the DAO's total count is kept
        // alongside it.
        List<AuditDtoCore> auditDtoCores = auditFetchResult.getAudits().stream().map(Audit::toAuditDtoCore).collect(Collectors.toList());
        return new CountedResult<>(auditFetchResult.getCount(), auditDtoCores);
    }
}
