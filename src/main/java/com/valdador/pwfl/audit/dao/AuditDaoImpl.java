/*
 * Reads, averages and deletes stored Audit rows through Hibernate. getAudits builds one
 * DetachedCriteria from a FilterConfig and uses it twice: first to count the matching rows, then,
 * after resetting its projection, to fetch one ordered page, so the total and the page always
 * share the same filters. getAvgDurations runs one average query per audit type. The three
 * deleteAudits overloads build HQL bulk deletes and share executeAuditRemoval to bind named
 * parameters and run them.
 */
package com.valdador.pwfl.audit.dao;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.AggregateProjection;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository("auditDao")
public class AuditDaoImpl extends HibernateEditableDao<Audit, Long> implements AuditDao {

    @Override
    public AuditFetchResult getAudits(String orderBy, boolean asc, int offset, int limit,
            FilterConfig filterConfig) {
        DetachedCriteria criteria = DetachedCriteria.forClass(Audit.class);
        addFilterCriteria(criteria, filterConfig);
        
        AuditFetchResult auditFetchResult = new AuditFetchResult();
        // The count is taken before any ordering or paging is added, so it is the total number of
        // matching rows, not the page size.
        auditFetchResult.setCount(getCount(criteria));
        
        // Clearing the projection and restoring ROOT_ENTITY makes the reused criteria return whole
        // Audit entities rather than any projected value.
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);
        auditFetchResult.setAudits(getAudits(criteria, orderBy, asc, offset, limit));
        
        return auditFetchResult;
    }
    
    private long getCount(DetachedCriteria criteria) {
        return countByCriteria(criteria);
    }

    private List<Audit> getAudits(DetachedCriteria criteria, String orderBy, boolean asc,
            int offset, int limit) {
        // orderBy is used directly as an entity property name, and offset and limit select the
        // page after sorting.
        criteria.addOrder(asc ? Order.asc(orderBy) : Order.desc(orderBy));
        return findByCriteria(criteria, offset, limit);
    }
    
    @Override
    public Audit getAudit(Long auditId) {
        Criteria crit = getSession().createCriteria(Audit.class);
        crit.add(Restrictions.eq("id", auditId));
        // uniqueResult gives null when no row has this id.
        return (Audit) crit.uniqueResult();
    }

    /**
     * Zwraca średnie czasy trwania operacji dla poszczególnych typów audytu.
     *
     * @return Mapę operacji do średniego czasu trwania
     */
    @Override
    public HashMap<String, Long> getAvgDurations() {
        HashMap<String, Long> durations = new HashMap<>();
        List<String> auditTypeIds = new ArrayList<>();
        Criteria crit;
        Double avg;
        // The same average projection object is attached to each per-type criteria in the loop
        // below.
        AggregateProjection avgProjection = Projections.avg("auditDuration");

        for (AuditTypes type : AuditTypes.values()) {
            auditTypeIds.add(type.toString());
        }

        for (String type : auditTypeIds) {
            // AUDIT_ALL is the name Audit.log uses for the combined log channel, so it is skipped
            // here and gets no entry in the map.
            if (type.equalsIgnoreCase("AUDIT_ALL")) {
                continue;
            }

            crit = getSession().createCriteria(Audit.class);
            crit.setProjection(avgProjection);
            crit.add(Restrictions.eq("auditType", type));
            avg = (Double) crit.uniqueResult();
            
            if (avg == null) {
                // pomiń typy, dla których nie ma zapisanych operacji
                continue;
            }
            // The average is rounded to whole milliseconds, so 12.5 becomes 13 and 12.4 becomes
            // 12. Types with no rows never reach this line, so callers see only types that have
            // recorded operations.
            durations.put(type, Math.round(avg));
        }
        return durations;
    }
    
    /**
     * Every filter that is set adds its own restriction, and all of them are ANDed together. Blank
     * strings, empty collections, null success and time or duration bounds of zero or less all
     * count as "not set".
     */
    private void addFilterCriteria(DetachedCriteria criteria, FilterConfig filterConfig) {
        if (StringUtils.isNotBlank(filterConfig.getUserId())) {
            criteria.add(Restrictions.eq("userId", filterConfig.getUserId()));
        }
        if (StringUtils.isNotBlank(filterConfig.getIpAddress())) {
            // The user wildcard '*' becomes SQL '%', so "10.0.*" matches "10.0.5". Without a '*'
            // the ilike is only a case-insensitive equality.
            String filterValue = StringUtils.replace(filterConfig.getIpAddress(), "*", "%");
            criteria.add(Restrictions.ilike("ipAddress", filterValue));
        }
        if (StringUtils.isNotBlank(filterConfig.getThreadId())) {
            String filterValue = StringUtils.replace(filterConfig.getThreadId(), "*", "%");
            criteria.add(Restrictions.ilike("threadId", filterValue));
        }
        if (CollectionUtils.isNotEmpty(filterConfig.getAuditTypes())) {
            criteria.add(buildAuditTypeFilterCriteria(filterConfig));
        }
        // Because a bound must be greater than zero to apply, a bound of exactly 0 cannot be
        // filtered on. The From and To bounds are both inclusive.
        if (filterConfig.getAuditStartedFrom() > 0) {
            criteria.add(Restrictions.ge("auditStarted", filterConfig.getAuditStartedFrom()));
        }
        if (filterConfig.getAuditStartedTo() > 0) {
            criteria.add(Restrictions.le("auditStarted", filterConfig.getAuditStartedTo()));
        }
        if (filterConfig.getAuditStoppedFrom() > 0) {
            criteria.add(Restrictions.ge("auditStopped", filterConfig.getAuditStoppedFrom()));
        }
        if (filterConfig.getAuditStoppedTo() > 0) {
            criteria.add(Restrictions.le("auditStopped", filterConfig.getAuditStoppedTo()));
        }
        if (filterConfig.getAuditDurationFrom() > 0) {
            criteria.add(Restrictions.ge("auditDuration", filterConfig.getAuditDurationFrom()));
        }
        if (filterConfig.getAuditDurationTo() > 0) {
            criteria.add(Restrictions.le("auditDuration", filterConfig.getAuditDurationTo()));
        }
        // A null Boolean means rows that succeeded and rows that failed both match.
        if (filterConfig.getAuditSuccess() != null) {
            criteria.add(Restrictions.eq("auditSuccess",
                    filterConfig.getAuditSuccess().booleanValue()));
        }
        if (StringUtils.isNotBlank(filterConfig.getAuditDetails())) {
            // The value is wrapped in '%' on both sides, so the details filter always finds a
            // substring anywhere in auditParams.
            String filterValue = StringUtils.replace(filterConfig.getAuditDetails(), "*", "%");
            if (NativeSqlUtils.getDatabaseType() == DatabaseType.MSSQL) {
                // On MSSQL the column is cast to varchar(max) inside a raw SQL fragment. That
                // fragment depends on Hibernate's root alias this_, so it breaks if the criteria
                // alias changes.
                criteria.add(Restrictions.sqlRestriction(
                        "cast(this_.auditParams as varchar(max)) LIKE ?",
                        "%" + filterValue + "%", StandardBasicTypes.STRING));
            } else {
                criteria.add(Restrictions.ilike("auditParams", "%" + filterValue + "%"));
            }
        }
    }
    
    /**
     * In blacklist mode each type becomes "not equal" and the results are ANDed. For [A, B] that
     * gives type<>A and type<>B. Otherwise each becomes "equal" and they are ORed, giving type=A
     * or type=B.
     */
    private Criterion buildAuditTypeFilterCriteria(FilterConfig filterConfig) {
        List<Criterion> predicates = filterConfig.getAuditTypes()
                .stream()
                .map(auditType -> {
                    if (filterConfig.isAuditTypesBlackList()) {
                        return Restrictions.ne("auditType", auditType);
                    }
                    return Restrictions.eq("auditType", auditType);
                })
                .collect(Collectors.toList());
        
        return filterConfig.isAuditTypesBlackList() ? 
                Restrictions.and(predicates.toArray(new Criterion[0])) : 
                Restrictions.or(predicates.toArray(new Criterion[0]));
    }

    /**
     * Usuwa zdarzenia logowane w audycie mające datę rozpoczęcia operacji nie większą
     * niż date przekazana jako argument metody.
     *
     * @param date Data graniczna rozpoczęcia operacji
     * @return Ilość usuniętych wpisów audytu
     */
    @Override
    public int deleteAudits(final Date date) {
        String query = "delete from Audit where auditStarted <= :date";
        HashMap<String, Object> parameters = new HashMap<>();
        // auditStarted holds epoch milliseconds, so the Date is turned into millis before binding.
        // The bound is inclusive, so rows started at exactly this instant are deleted too.
        parameters.put("date", date.getTime());
        return executeAuditRemoval(query, parameters);
    }

    /**
     * Usuwa zdarzenia logowane w audycie mające datę rozpoczęcia w przedziale czasu
     * określonym przez parametry metody.
     *
     * @param dateFrom Data rozpoczęcia przedziału
     * @param dateTo Data zakończenia przedziału
     * @return Ilość usuniętych wpisów audytu
     */
    @Override
    public int deleteAudits(final Date dateFrom, final Date dateTo) {
        // Both ends of the range are inclusive. If dateFrom is after dateTo, nothing matches.
        String query = "delete from Audit where auditStarted >= :dateFrom and auditStarted <= "
                + ":dateTo";
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("dateFrom", dateFrom.getTime());
        parameters.put("dateTo", dateTo.getTime());
        return executeAuditRemoval(query, parameters);
    }

    /**
     * Usuwa zdarzenia logowane w audycie przez konkretnego użytkownika wskazanego
     * w parametrze metody.
     *
     * @param userId ID użytkownika którego wpisy mają zostać usunięte
     * @return Ilość usuniętych wpisów audytu
     */
    @Override
    public int deleteAudits(final String userId) {
        // userId must match exactly, with no wildcard handling, unlike the ipAddress and threadId
        // filters.
        String query = "delete from Audit where userId = :userId";
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("userId", userId);
        return executeAuditRemoval(query, parameters);
    }

    /**
     * Metoda pomocnicza która używana jest przez metody usuwające zdarzenia audytu.
     *
     * @param query Zapytanie do wykonania na bazie danych
     * @param parameters Parametry dla zapytania
     * @return Ilość usuniętych wpisów audytu
     */
    private int executeAuditRemoval(String query, HashMap<String, Object> parameters) {
        // This is a bulk HQL delete, so Audit entities already loaded in the current session are
        // not updated by it. The number returned by executeUpdate is the count of deleted rows.
        Query auditQuery = getSession().createQuery(query);
        for (String parameter : parameters.keySet()) {
            auditQuery.setParameter(parameter, parameters.get(parameter));
        }
        return auditQuery.executeUpdate();
    }
}
