/*
 * Looks up audits in a time window and turns them into AuditDto pages with translated parameter
 * details. Type, category and unfiltered queries all end in getAuditsByTypes. That method builds a
 * FilterConfig from epoch milliseconds and type names, fetches a page from AuditDao, and maps each
 * Audit. The category query first expands categories into types; the unfiltered query passes an
 * empty type list. Details come from one of two parsers, chosen by whether
 * AuditTools.isDefinedAudit accepts the audit type.
 */
package com.valdador.pwfl.audit.service;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditFinder;
import com.valdador.pwfl.audit.dao.AuditDao;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.dto.AuditDetailDto;
import com.valdador.pwfl.audit.dto.AuditDto;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditSortProperty;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("auditFinder")
@Provides(AuditFinder.class)
public class AuditFinderImpl extends EditableServiceImpl<Audit, Long, AuditDao> implements AuditFinder {

    /**
     * Setter injection fills the inherited dao field that every query here uses.
     */
    @Autowired
    @Override
    public void setDao(AuditDao dao) {
        this.dao = dao;
    }

    @Transactional
    @Override
    public CountedResult<AuditDto> getAuditsByTypes(List<AuditTypes> auditTypes, LocalDateTime auditStart, LocalDateTime auditStop,
                                                    Integer offset, Integer limit, AuditSortProperty auditSortProperty, SortDirection sortDirection) {
        FilterConfig filterConfig = new FilterConfig();
        // Spring's Assert throws IllegalArgumentException for a missing bound. auditTypes is not
        // checked, so a null list fails when it is streamed.
        Assert.notNull(auditStart, "Start date cannot be null");
        Assert.notNull(auditStop, "Stop date cannot be null");
        // Timestamp.valueOf reads the LocalDateTime in the JVM default time zone before converting
        // it to epoch milliseconds.
        filterConfig.setAuditStartedFrom(Timestamp.valueOf(auditStart).getTime());
        filterConfig.setAuditStoppedTo(Timestamp.valueOf(auditStop).getTime());
        // Types are passed to the DAO as their enum names. getAudits depends on how the DAO
        // handles the empty list it sends.
        filterConfig.setAuditTypes(auditTypes.stream().map(Enum::toString).collect(Collectors.toList()));

        // A null sort property is passed to the DAO when none is chosen. Any direction other than
        // ASC, including null, gives isAsc false.
        String sortProperty = auditSortProperty != null ? auditSortProperty.getColumn() : null;
        boolean isAsc = (sortDirection == SortDirection.ASC);

        AuditFetchResult results = dao.getAudits(sortProperty, isAsc, offset, limit, filterConfig);
        // The count is the DAO's total for the filter, while only the fetched page is mapped to
        // DTOs.
        return new CountedResult<>(results.getCount(),
                results.getAudits()
                        .stream()
                        .map(this::buildAuditDto)
                        .collect(Collectors.toList())
        );
    }

    @Transactional
    @Override
    public CountedResult<AuditDto> getAuditsByCategories(List<AuditCategories> auditCategories, LocalDateTime auditStart, LocalDateTime auditStop,
                                                         Integer start, Integer limit, AuditSortProperty auditSortProperty, SortDirection sortDirection) {
        List<AuditTypes> types = new ArrayList<>();

        // The types of each category are appended in the order the categories are given.
        for (AuditCategories category : auditCategories) {
            types.addAll(AuditTypes.getByCategory(category));
        }

        return getAuditsByTypes(types, auditStart, auditStop, start, limit, auditSortProperty, sortDirection);
    }

    @Override
    public CountedResult<AuditDto> getAudits(LocalDateTime auditStart, LocalDateTime auditStop,
                                             Integer start, Integer limit, AuditSortProperty auditSortProperty, SortDirection sortDirection) {
        return getAuditsByTypes(new ArrayList<>(), auditStart, auditStop, start, limit, auditSortProperty, sortDirection);
    }

    private AuditDto buildAuditDto(Audit audit) {
        AuditDto dto = new AuditDto();

        dto.setType(audit.getAuditType());
        dto.setTranslatedName(AuditTypes.getTranslatedAuditType(audit.getAuditType()));
        dto.setStarted(new Date(audit.getAuditStarted()));
        dto.setStopped(new Date(audit.getAuditStopped()));
        dto.setDuration(audit.getAuditDuration());
        dto.setSuccess(audit.isAuditSuccess());
        dto.setIpAddress(audit.getIpAddress());
        dto.setThread(audit.getThreadId());
        dto.setUserName(audit.getUserId());
        // Details are parsed from the raw parameter string, using the audit type to pick the
        // parser.
        dto.setAuditDetails(buildAuditDetails(audit.getAuditParams(), audit.getAuditType()));

        return dto;
    }

    private List<AuditDetailDto> buildAuditDetails(String auditParams, String type) {
        // All server-scope translators are fetched again for each audit that is mapped.
        List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);

        // Accepted types are converted with AuditTypes.valueOf, which throws
        // IllegalArgumentException for a name outside the enum. All other types use the plugin
        // parser.
        if (AuditTools.isDefinedAudit(type)) {
            return buildSystemAuditDetails(new AuditDetails(AuditTypes.valueOf(type)), auditParams, translators);
        } else {
            return buildPluginAuditDetails(auditParams, translators);
        }
    }

    private List<AuditDetailDto> buildSystemAuditDetails(AuditDetails details, String auditParams, List<Translator> translators) {
        // Drops entries named "AUDIT_PARAM_" (in any case) and entries with blank values. The name
        // is translated but the value is kept as stored, whereas the plugin path translates both.
        return details.decompose(auditParams).stream()
                .filter(param -> !"AUDIT_PARAM_".equalsIgnoreCase(param.getParamName()) && StringUtils.isNotBlank(param.getParamValue()))
                .map(param -> new AuditDetailDto(AuditTools.getParamTranslation(param.getParamName(), translators),
                        param.getParamName(), param.getParamValue()))
                .collect(Collectors.toList());
    }

    private List<AuditDetailDto> buildPluginAuditDetails(String auditParams, List<Translator> translators) {
        // String.split drops trailing empty strings, so "a=1@AUDIT_PARAM@b=2@AUDIT_PARAM@" yields
        // two details. An empty string yields one detail with an empty name and value, and nothing
        // is filtered out.
        return Arrays.asList(auditParams.split("@AUDIT_PARAM@")).stream()
                .map(auditParam -> buildAuditDetailsDto(auditParam, translators))
                .collect(Collectors.toList());
    }

    private AuditDetailDto buildAuditDetailsDto(String auditParam, List<Translator> translators) {
        // The -1 limit keeps a trailing empty value, so "key=" gives the value "". An entry without
        // '=' also gives the value "". Only the first two parts are used, so "a=b=c" gives the value "b".
        String[] splittedParam = auditParam.split("=", -1);
        String paramName = splittedParam[0];
        String paramValue = splittedParam.length > 1 ? splittedParam[1] : "";

        // Both the name and the value go through the translators, so a value that matches a
        // translation key is shown translated.
        return new AuditDetailDto(AuditTools.getParamTranslation(paramName, translators),
                paramName, AuditTools.getParamTranslation(paramValue, translators));
    }


}
