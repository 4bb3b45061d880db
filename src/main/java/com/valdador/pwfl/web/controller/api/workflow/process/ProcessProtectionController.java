/*
 * Exposes REST endpoints under one process definition for reading, adding, editing and deleting
 * per-user or per-group process protections, and for exporting them as a file. Every handler first
 * asks AuthorizationHelper for full administration rights; the write handlers pass a callback that
 * records a failed audit, and the read and export handlers pass a no-op. The write handlers check
 * that the body's process definition id matches the one in the path, call
 * ProcessProtectionService, and record a success or failure audit through AuditBuilder. The
 * PROCESS_DASHBOARDS feature flag adds the dashboard-access right to audits and exports, and two
 * exception handlers turn errors into JSON results.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.process.protections.ProcessProtectionDto;
import com.valdador.pwfl.workflow.process.protections.ProcessProtectionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Every handler shares the processDefId path variable from this base mapping, so each request is
 * scoped to a single process definition.
 */
@Controller
@RequestMapping("processes/definition/{processDefId}/protections")
public class ProcessProtectionController {

    /**
     * Supplies the protections of a process definition; its list feeds paging, the edit lookup and
     * the export.
     */
    @Autowired
    private ProcessProtectionService processProtectionService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private ExportService exportService;

    /**
     * Feature flags: PROCESS_DASHBOARDS alone decides whether the dashboard-access right appears
     * in add/edit audits and in export columns.
     */
    @Autowired
    private Experimental experimental;

    /**
     * Returns the global protection of one user or group for this process; isGroup tells the
     * service whether resourceId names a group or a user.
     */
    @ResponseBody
    @RequestMapping(value = "global", method = RequestMethod.GET)
    public ProcessProtectionDto getGlobalProtection(@PathVariable String processDefId, @RequestParam String resourceId,
            @RequestParam boolean isGroup) {
        // The empty callback means a rights failure here records no audit before the check rejects
        // the request.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return processProtectionService.getGlobalProcessProtection(processDefId, resourceId, isGroup);
    }

    /**
     * Loads every protection of the process, sorts the whole list in memory, and only then takes
     * the page, so ordering holds across pages rather than within one page.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    public CountedResult<ProcessProtectionDto> getProcessProtections(@PathVariable String processDefId, @RequestParam Integer start,
            @RequestParam Integer limit, @RequestParam(required = false, defaultValue = "resourceId") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // sortBy names a DTO property, resourceId by default, and the comparison ignores case. For
        // example, "alice", "Bob" and "carol" sort in that order ascending instead of putting
        // "Bob" first.
        List<ProcessProtectionDto> processProtections = processProtectionService.getProcessProtectionsForProcess(processDefId).stream()
            .sorted(DtoComparator.of(ProcessProtectionDto.class, sortBy, sortDirection).withIgnoreCase(true))
            .collect(Collectors.toList());
        // start is an offset into the sorted list, not a page number; start=20 with limit=10 asks
        // for items 21 to 30.
        return Paginator.forAll(processProtections).pageByOffset(start, limit);
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public RestResult addProcessProtection(HttpServletRequest request, @RequestBody ProcessProtectionDto processProtectionDto,
            @PathVariable String processDefId) {
        // Audit parameters are built before the rights check so that a denied request still logs
        // which protection was being added.
        Map<String, Object> params = createAddProtectionAudit(processProtectionDto);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
            .type(AuditTypes.AUDIT_ADD_PROCESS_PROTECTION)
            .params(params);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // The body must carry a non-blank process definition id equal to the path one; a blank or
        // different id falls through to the error thrown at the end.
        if (!StringUtils.isBlank(processProtectionDto.getProcessDefId()) &&
                processProtectionDto.getProcessDefId().equals(processDefId)) {
            // Protections created through this endpoint are always stored as non-global, whatever
            // the client sent.
            processProtectionDto.setIsGlobal(false);
            Map<String,String> processProtections;
            try {
                processProtections = processProtectionService.addProcessProtection(processProtectionDto);
            } catch (Exception e) {
                auditBuilder.buildFailure(request);
                throw new ServiceException(e);
            }
            auditBuilder.buildSuccess(request);
            return EntityRestResult.success(processProtections);
        }

        // Reached only when the id check fails; the ServiceException becomes a 400 with the
        // message looked up under this key.
        throw new ServiceException(messageHelper.getMessage("Nieprawidlowa_definicja_procesu"));
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.PUT)
    public RestResult editProcessProtection(HttpServletRequest request, @RequestBody ProcessProtectionDto processProtectionDto,
            @PathVariable String processDefId) {
        // Unlike add, no parameters are attached yet, because the old values are needed first; a
        // rights failure is therefore audited with the type only.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_PROCESS_PROTECTION);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        if (!StringUtils.isBlank(processProtectionDto.getProcessDefId()) &&
                processProtectionDto.getProcessDefId().equals(processDefId)) {
            // Finds the stored entry for the same resourceId and the same isGroup flag, skipping
            // global entries, so only a non-global protection can be edited. When nothing matches,
            // a ServiceException is thrown before any audit is built.
            ProcessProtectionDto protectionToChange = processProtectionService
                    .getProcessProtectionsForProcess(processProtectionDto.getProcessDefId()).stream()
                    .filter(protection -> protection.getResourceId().equals(processProtectionDto.getResourceId()) &&
                            protection.getIsGroup().equals(processProtectionDto.getIsGroup()))
                    .filter(protection -> !protection.getIsGlobal()).findFirst()
                    .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Nie_znaleziono_uprawnien_do_zmiany")));
            // Attaches old and new values together, so the audit shows what the edit changed.
            auditBuilder.params(createEditProtectionAudit(protectionToChange, processProtectionDto));

            // Forces the edited protection to stay non-global, matching the entry found above.
            processProtectionDto.setIsGlobal(false);
            try {
                processProtectionService.editProcessProtection(processProtectionDto);
                auditBuilder.buildSuccess(request);
                return new RestResult(true);
            } catch (Exception e) {
                auditBuilder.buildFailure(request);
                throw new ServiceException(e);
            }
        }

        throw new ServiceException(messageHelper.getMessage("Nieprawidlowa_definicja_procesu"));
    }

    /**
     * Flattens the requested rights into audit parameters. Booleans become "true" or "false" text,
     * and the resource id is stored under the userName key even for groups.
     */
    private Map<String, Object> createAddProtectionAudit(ProcessProtectionDto processProtectionDto) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("userName", processProtectionDto.getResourceId());
        auditParams.put("isGroup", BooleanUtils.toStringTrueFalse(processProtectionDto.getIsGroup()));
        auditParams.put("procTypeId", processProtectionDto.getProcessDefId());
        auditParams.put("viewProcess", BooleanUtils.toStringTrueFalse(processProtectionDto.getHasPreviewRight()));
        auditParams.put("createProcess", BooleanUtils.toStringTrueFalse(processProtectionDto.getHasCreatingRight()));
        auditParams.put("deleteProcess", BooleanUtils.toStringTrueFalse(processProtectionDto.getHasDeletingRight()));
        auditParams.put("statsProcess", BooleanUtils.toStringTrueFalse(processProtectionDto.getHasStatisticsRight()));
        auditParams.put("historyProcess", BooleanUtils.toStringTrueFalse(processProtectionDto.getHasProcessHistoriesRight()));
        auditParams.put("historyCommentsProcess", BooleanUtils.toStringTrueFalse(processProtectionDto.getHasHistoryCommentsRight()));
        if (experimental.hasFeature(ExperimentalFeature.PROCESS_DASHBOARDS)) {
            auditParams.put("processDashboardAccessProcess",
                    BooleanUtils.toStringTrueFalse(processProtectionDto.getHasProcessDashboardAccessRight()));
        }
        return auditParams;
    }

    /**
     * Each right is recorded as "old;new" from the stored entry and the request. For example,
     * preview going from granted to revoked gives viewProcess = "true;false", while identity
     * fields come from the request alone.
     */
    private Map<String, Object> createEditProtectionAudit(ProcessProtectionDto protectionToChange,
            ProcessProtectionDto processProtectionDto) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("userName", processProtectionDto.getResourceId());
        auditParams.put("isGroup", BooleanUtils.toStringTrueFalse(processProtectionDto.getIsGroup()));
        auditParams.put("procTypeId", processProtectionDto.getProcessDefId());
        auditParams.put("viewProcess", String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasPreviewRight()),
                BooleanUtils.toStringTrueFalse(processProtectionDto.getHasPreviewRight())));
        auditParams.put("createProcess", String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasCreatingRight()),
                BooleanUtils.toStringTrueFalse(processProtectionDto.getHasCreatingRight())));
        auditParams.put("deleteProcess", String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasDeletingRight()),
                BooleanUtils.toStringTrueFalse(processProtectionDto.getHasDeletingRight())));
        auditParams.put("statsProcess", String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasStatisticsRight()),
                BooleanUtils.toStringTrueFalse(processProtectionDto.getHasStatisticsRight())));
        auditParams.put("historyProcess", String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasProcessHistoriesRight()),
                BooleanUtils.toStringTrueFalse(processProtectionDto.getHasProcessHistoriesRight())));
        auditParams.put("historyCommentsProcess", String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasHistoryCommentsRight()),
                BooleanUtils.toStringTrueFalse(processProtectionDto.getHasHistoryCommentsRight())));
        if (experimental.hasFeature(ExperimentalFeature.PROCESS_DASHBOARDS)) {
            auditParams.put("processDashboardAccessProcess",
                    String.format("%s;%s", BooleanUtils.toStringTrueFalse(protectionToChange.getHasProcessDashboardAccessRight()),
                            BooleanUtils.toStringTrueFalse(processProtectionDto.getHasProcessDashboardAccessRight())));
        }
        return auditParams;
    }

    /**
     * Deletes by the protection described in the request body; its audit is built before the
     * rights check, as in add.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.DELETE)
    public RestResult deleteProcessProtection(HttpServletRequest request, @RequestBody ProcessProtectionDto processProtectionDto,
            @PathVariable String processDefId) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESS_PROTECTION);
        Map<String, Object> auditParams = new HashMap<>();
        // defaultString turns a null id into an empty string, so the audit always holds a string;
        // this handler uses the userId key where add and edit use userName.
        auditParams.put("userId", StringUtils.defaultString(processProtectionDto.getResourceId()));
        auditParams.put("isGroup", BooleanUtils.toStringTrueFalse(processProtectionDto.getIsGroup()));
        auditParams.put("procTypeId", StringUtils.defaultString(processProtectionDto.getProcessDefId()));
        auditBuilder.params(auditParams);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        if (!StringUtils.isBlank(processProtectionDto.getProcessDefId()) &&
                processProtectionDto.getProcessDefId().equals(processDefId)) {
            try {
                processProtectionService.deleteProcessProtection(processProtectionDto);
            } catch (Exception e) {
                auditBuilder.buildFailure(request);
                throw e;
            }
            auditBuilder.buildSuccess(request);
            return new RestResult(true);
        }
        throw new ServiceException(messageHelper.getMessage("Nieprawidlowa_definicja_procesu"));
    }

    /**
     * Streams a file of every protection for the process, using the same sorting as the list
     * endpoint but no paging.
     */
    @RequestMapping(value = "export/{extension}", method = RequestMethod.GET)
    public void exportProcessProtections(HttpServletResponse response, @PathVariable String processDefId,
            @PathVariable String extension, @RequestParam(required = false, defaultValue = "resourceId") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<ProcessProtectionDto> processProtections = processProtectionService.getProcessProtectionsForProcess(processDefId).stream()
            .sorted(DtoComparator.of(ProcessProtectionDto.class, sortBy, sortDirection).withIgnoreCase(true))
            .collect(Collectors.toList());

        // Eight fixed columns, each given the whole list and a function that produces one cell
        // string per protection; the list is mutable so the optional column can be appended.
        List<ExportColumn> columns = new ArrayList<>(Arrays.asList(
                buildExportColumn(messageHelper.getMessage("Nazwa_uzytkownika_grupy"), processProtections,
                        ProcessProtectionDto::getResourceId),
                buildExportColumn(messageHelper.getMessage("Grupa"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getIsGroup())),
                buildExportColumn(messageHelper.getMessage("Podglad"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getHasPreviewRight())),
                buildExportColumn(messageHelper.getMessage("Tworzenie"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getHasCreatingRight())),
                buildExportColumn(messageHelper.getMessage("Usuwanie"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getHasDeletingRight())),
                buildExportColumn(messageHelper.getMessage("Statystyki"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getHasStatisticsRight())),
                buildExportColumn(messageHelper.getMessage("Historie_wszystkich_procesow"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getHasProcessHistoriesRight())),
                buildExportColumn(messageHelper.getMessage("Komentowanie_zadania_na_dowolnym_etapie"), processProtections,
                        processProtection -> getBooleanTranslation(processProtection.getHasHistoryCommentsRight()))));

        // Appended last, so with the flag on the dashboard-access column is the ninth and final
        // one.
        if (experimental.hasFeature(ExperimentalFeature.PROCESS_DASHBOARDS)) {
            columns.add(buildExportColumn(messageHelper.getMessage("Dostep_do_pulpitu_procesowego"), processProtections,
                    processProtection -> getBooleanTranslation(processProtection.getHasProcessDashboardAccessRight())));
        }

        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Uprawnienia")).columns(columns).build();

        // The path segment is upper-cased and must equal an ExportExtension constant name;
        // anything else makes valueOf throw IllegalArgumentException, which the handler below
        // answers with 400.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The download is always named export plus the extension's own suffix, and the
        // octet-stream type asks the browser to save it rather than render it.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Renders a right as the localized yes or no label, so exported cells follow the request's
     * message bundle instead of showing true or false.
     */
    private String getBooleanTranslation(boolean bool) {
        return bool ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie");
    }

    /**
     * Binds a column header to the full row list and to the function that reads each row's value.
     */
    private ExportColumn buildExportColumn(String name, List<ProcessProtectionDto> data,
            Function<ProcessProtectionDto, String> supplier) {
        return ExportColumnBuilder.create().name(name).data(data).by(supplier).build();
    }

    /**
     * Any NotFullRightsException escaping a handler in this controller becomes a 403 with a
     * localized failure result instead of an error page.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsExceptionException(NotFullRightsException e) {
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

    /**
     * ServiceException and IllegalArgumentException become a 400 whose result carries the
     * exception's own message to the client.
     */
    @ExceptionHandler(value = { ServiceException.class, IllegalArgumentException.class })
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleServiceException(Exception e) {
        return new RestResult(false, e.getMessage());
    }

}
