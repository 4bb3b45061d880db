/*
 * Serves the administration endpoints under "mappings", which list users together with their
 * groups, positions, organizational units and roles, and export the same list as a file download.
 * Both endpoints first assert full administration rights. A refusal surfaces as
 * NotFullRightsException, which the handler at the bottom turns into a 403 reply. After that
 * check, both turn the request's MappingFilters into Hibernate filters through
 * createHibernateFilters and addFilter, sort with a UserSorter, query UserFinder, and convert each
 * User with UserMapper. The listing then records a search audit and returns one page with its
 * total, while the export builds one column per field and streams the file through ExportService.
 */
package com.valdador.pwfl.web.controller.api.administration.mappings;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserPropertyFilter;
import com.valdador.pwfl.administration.user.search.UserSortProperty;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.MappingRoleDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.OrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;
import com.valdador.pwfl.web.dto.administration.user.UserMappingDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.UserMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("mappings")
public class MappingsController {

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private ExportService exportService;
    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Handles GET on the base path and returns one page of mapped users plus the total count from
     * the finder, so the client can page through the results. start and limit are optional and
     * reach the finder unchanged.
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<UserMappingDto> getMappings(HttpServletRequest request, MappingFilters mappingFilters, @RequestParam(required = false) Integer start,
                                                     @RequestParam(required = false) Integer limit, @RequestParam(required = false, defaultValue = "userName") String sortBy,
                                                     @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {

        // The builder is created before the rights check because the check's failure callback uses
        // it to record a failed-search audit.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_SEARCH_MAPPINGS);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        List<HibernateFilter> filters = createHibernateFilters(mappingFilters);
        // sortBy is upper-cased before Enum.valueOf, so the default "userName" becomes "USERNAME".
        // Any value that names no UserSortProperty constant throws IllegalArgumentException before
        // the query runs.
        UserSorter sorter = new UserSorter(UserSortProperty.valueOf(sortBy.toUpperCase()), sortDirection);
        CountedResult<User> result = userFinder.findByFilters(filters, sorter, start, limit);

        // A missing isSearch flag counts as a search. Only an explicit false skips the success
        // audit, while the result is still returned.
        if (mappingFilters.getIsSearch() == null || mappingFilters.getIsSearch()) {
            // Each filter value goes through defaultString because Guava's ImmutableMap rejects
            // null values. An absent filter is therefore logged as an empty string instead of
            // making build() throw.
            ImmutableMap<String, Object> params = new ImmutableMap.Builder<String, Object>()
                    .put("userName", StringUtils.defaultString(mappingFilters.getUserName()))
                    .put("firstName", StringUtils.defaultString(mappingFilters.getFirstName()))
                    .put("lastName", StringUtils.defaultString(mappingFilters.getLastName()))
                    .put("group", StringUtils.defaultString(mappingFilters.getGroup()))
                    .put("positionName", StringUtils.defaultString(mappingFilters.getPositionName()))
                    .put("positionSymbol", StringUtils.defaultString(mappingFilters.getPositionSymbol()))
                    .put("organizationalUnitName", StringUtils.defaultString(mappingFilters.getOrganizationalUnitName()))
                    .put("organizationalUnitSymbol", StringUtils.defaultString(mappingFilters.getOrganizationalUnitSymbol()))
                    .put("roleId", StringUtils.defaultString(mappingFilters.getRoleId()))
                    .build();
            auditBuilder.params(params)
                    .buildSuccess(request);
        }

        // Entities are mapped only after the finder returns, so the total in the reply comes from
        // the finder and not from the size of this page.
        List<UserMappingDto> userDtos = result
                .getData().stream()
                .map(user -> userMapper.fromEntity(user))
                .collect(Collectors.toList());

        return new CountedResult<>(result.getTotal(), userDtos);
    }

    /**
     * Handles GET on export/{extension}. It writes the whole filtered, sorted list directly to the
     * servlet response as an attachment and returns no body of its own.
     */
    @RequestMapping(value = "export/{extension}", method = RequestMethod.GET)
    @ResponseBody
    public void exportMappings(HttpServletResponse response, MappingFilters mappingFilters, @PathVariable String extension, @RequestParam(required = false, defaultValue = "userName") String sortBy,
                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {

        // The failure callback here is empty, so this method records no audit on refusal. The
        // exception still reaches the 403 handler.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<HibernateFilter> filters = createHibernateFilters(mappingFilters);
        UserSorter sorter = new UserSorter(UserSortProperty.valueOf(sortBy.toUpperCase()), sortDirection);
        // Requesting offset 0 with Integer.MAX_VALUE as the limit fetches every matching user in
        // one page, because the export must contain all rows.
        CountedResult<User> result = userFinder.findByFilters(filters, sorter, 0, Integer.MAX_VALUE);

        List<UserMappingDto> userDtos = result
                .getData().stream()
                .map(user -> userMapper.fromEntity(user))
                .collect(Collectors.toList());

        // Headers come from the message helper, so they follow its localization. Multi-valued
        // fields are joined with ", ". For example, groups named A and B give "A, B", and a user
        // with no roles gets an empty cell.
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn(messageHelper.getMessage("Nazwa"), userDtos, UserMappingDto::getUserName),
                buildExportColumn(messageHelper.getMessage("Imie"), userDtos, UserMappingDto::getFirstName),
                buildExportColumn(messageHelper.getMessage("Nazwisko"), userDtos, UserMappingDto::getLastName),
                buildExportColumn(messageHelper.getMessage("Grupa"), userDtos, userMappingDto -> userMappingDto.getGroups().stream().map(GroupDto::getName).collect(Collectors.joining(", "))),
                buildExportColumn(messageHelper.getMessage("Stanowisko"), userDtos, userMappingDto -> userMappingDto.getPositions().stream().map(PositionDto::getName).collect(Collectors.joining(", "))),
                buildExportColumn(messageHelper.getMessage("Symbol_stanowiska"), userDtos, userMappingDto -> userMappingDto.getPositions().stream().map(PositionDto::getSymbol).collect(Collectors.joining(", "))),
                buildExportColumn(messageHelper.getMessage("Jednostka_organizacyjna"), userDtos, userMappingDto -> userMappingDto.getOrganizationalUnits().stream().map(OrganizationalUnitDto::getName).collect(Collectors.joining(", "))),
                buildExportColumn(messageHelper.getMessage("Symbol_jednostki_organizacyjnej"), userDtos, userMappingDto -> userMappingDto.getOrganizationalUnits().stream().map(OrganizationalUnitDto::getSymbol).collect(Collectors.joining(", "))),
                buildExportColumn(messageHelper.getMessage("Identyfikator_roli"), userDtos, userMappingDto -> userMappingDto.getRoles().stream().map(MappingRoleDto::getRoleId).collect(Collectors.joining(", "))),
                buildExportColumn(messageHelper.getMessage("Rola"), userDtos, userMappingDto -> userMappingDto.getRoles().stream().map(MappingRoleDto::getRoleName).collect(Collectors.joining(", ")))
        );

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Mapowanie_uzytkownikow"))
                .columns(columns)
                .build();

        // The path segment is upper-cased and resolved through Enum.valueOf. An unknown extension
        // throws IllegalArgumentException before any header is written. The attachment name is
        // "export." plus the enum's own getExtension() value, not the raw path text.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Wraps ExportColumnBuilder so that each column carries the same full DTO list and a function
     * that extracts that column's cell text from one DTO.
     */
    private ExportColumn buildExportColumn(String name, List<UserMappingDto> data, Function<UserMappingDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }

    /**
     * Builds the filters in a fixed property order. A blank or null criterion adds nothing, so an
     * empty MappingFilters yields an empty list.
     */
    private static List<HibernateFilter> createHibernateFilters(MappingFilters mappingFilters) {
        List<HibernateFilter> filters = new ArrayList<>();

        addFilter(filters, UserPropertyFilter.USERNAME, mappingFilters.getUserName());
        addFilter(filters, UserPropertyFilter.FIRSTNAME, mappingFilters.getFirstName());
        addFilter(filters, UserPropertyFilter.LASTNAME, mappingFilters.getLastName());
        addFilter(filters, UserPropertyFilter.GROUP_NAME, mappingFilters.getGroup());
        addFilter(filters, UserPropertyFilter.POSITION_NAME, mappingFilters.getPositionName());
        addFilter(filters, UserPropertyFilter.POSITION_SYMBOL, mappingFilters.getPositionSymbol());
        addFilter(filters, UserPropertyFilter.ORGANIZATIONALUNIT_NAME, mappingFilters.getOrganizationalUnitName());
        addFilter(filters, UserPropertyFilter.ORGANIZATIONALUNIT_SYMBOL, mappingFilters.getOrganizationalUnitSymbol());
        addFilter(filters, UserPropertyFilter.ROLEID, mappingFilters.getRoleId());

        return filters;
    }

    /**
     * Adds at most one filter for a property. A non-null value that is not a String is matched for
     * equality as given. A String is interpreted with DBUtils's query rules.
     */
    private static void addFilter(List<HibernateFilter> filters, UserPropertyFilter property, Object value) {
        if (!(value instanceof String) && value != null) {
            filters.add(new SimpleHibernateUserFilter(property, value, FilterOperator.EQ));
        } else {
            // A null value also reaches this branch. The cast of null succeeds, and isBlank(null)
            // is true, so the method returns without adding a filter.
            String sValue = (String) value;
            if (StringUtils.isBlank(sValue)) {
                return;
            }
            // The exact-query test runs before the conjunction test. A value that satisfies both
            // rules is therefore treated as an exact EQ match on the value DBUtils extracts.
            if (DBUtils.isExactQuery(sValue)) {
                filters.add(new SimpleHibernateUserFilter(property, DBUtils.getExactQueryValue(sValue), FilterOperator.EQ));
            } else if (DBUtils.isConjunctionSearch(sValue)) {
                // For a conjunction, each term DBUtils extracts becomes its own case-insensitive
                // ILIKE filter on the same property. The terms are combined with AND, so a user
                // matches only when every term matches that one property.
                GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
                List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(sValue));
                List<HibernateFilter> searchFilters = searchValues.stream()
                        .map(filterValue -> new SimpleHibernateUserFilter(property, filterValue, FilterOperator.ILIKE))
                        .collect(Collectors.toList());
                conjunctionFilter.setFilters(searchFilters);
                filters.add(conjunctionFilter);
            } else {
                // In the default case, the value is turned into a single LIKE pattern by DBUtils
                // and compared case-insensitively.
                filters.add(new SimpleHibernateUserFilter(property, DBUtils.searchCriteriaForLike(sValue), FilterOperator.ILIKE));
            }
        }
    }

    /**
     * Catches the rights failure from either endpoint in this controller. It replies with HTTP 403
     * and a RestResult marked unsuccessful that carries a localized message, instead of letting
     * the exception propagate.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }
}
