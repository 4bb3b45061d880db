/*
 * Spring MVC endpoints under documents/classes/{documentClassId}/protection manage the rights that
 * users or groups hold on one document class, together with the conditions attached to those
 * rights. The endpoints can list and export these rights, read a single right, and add, update or
 * delete rights and conditions. The handlers that change data all follow the same order: build an
 * AuditBuilder with parameters describing the change, call the authorization helper with a
 * callback that builds a failure audit from the request, call the services, then store the success
 * or failure audit in the request attribute "audit". Read-only handlers pass an empty callback, so
 * they produce no audit. Two exception handlers at the end turn the exceptions they catch into
 * RestResult bodies with status 400 or 403.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.archive.CreateDocumentRightConditionDto;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;
import com.valdador.pwfl.administration.archive.UpsertDocumentClassRightDto;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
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
import com.valdador.pwfl.web.dto.archive.DocumentRightConditionTypeDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DocumentClassProtectionMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * One controller instance serves every request, so handlers keep per-request state, such as audit
 * builders and parameter maps, in local variables rather than fields.
 */
@Controller
@RequestMapping("documents/classes/{documentClassId}/protection")
public class DocumentClassProtectionController {

    /**
     * Used only by handleBadRequests, which logs each bad-request exception with its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentClassProtectionController.class);

    /**
     * Reads and changes document class rights and their conditions; each endpoint except
     * conditionTypes goes through it.
     */
    @Autowired
    private DocumentClassProtectionService documentClassProtectionService;

    /**
     * Used only by deleteDocumentClassRightCondition, to find the condition's details for the
     * audit before it is removed.
     */
    @Autowired
    private DocumentProtectionService documentProtectionService;

    /**
     * Turns enum constants into DTOs and renders right levels and detach types as text for the
     * export.
     */
    @Autowired
    private DocumentClassProtectionMapper documentClassProtectionMapper;

    @Autowired
    private ExportService exportService;

    /**
     * Checks full administration rights at the start of every handler except conditionTypes.
     */
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Resolves message keys for export headers, cell values such as "Tak"/"Nie", and the 403
     * response text.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Returns one DTO for each DocumentAuthorizationConditionType constant, in the enum's
     * declaration order; the result does not depend on documentClassId.
     */
    @RequestMapping("conditionTypes")
    @ResponseBody
    public List<DocumentRightConditionTypeDto> getDocumentRightConditionTypes(@PathVariable Long documentClassId) {
        return Arrays.stream(DocumentAuthorizationConditionType.values())
                .map(documentClassProtectionMapper::toDocumentRightConditionTypeDto)
                .collect(Collectors.toList());
    }

    /**
     * The service returns all rights of the class, which are sorted in memory and only then cut to
     * the requested window, so each page request loads and sorts the whole list; sortBy defaults
     * to "group" and sortDirection to DESC.
     */
    @RequestMapping
    @ResponseBody
    public CountedResult<DocumentClassRightInfo> getDocumentClassRights(@PathVariable Long documentClassId,
                                                                        @RequestParam(required = false) Integer start,
                                                                        @RequestParam(required = false) Integer limit,
                                                                        @RequestParam(required = false, defaultValue = "group") String sortBy,
                                                                        @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection) {
        // The empty callback means a refused read is not audited.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Sorting ignores case, and the "conditions" property is compared as a boolean (has at
        // least one condition or not) rather than as the list itself; export uses the same
        // comparator so the file matches the grid order.
        List<DocumentClassRightInfo> docClassRights = documentClassProtectionService.getDocumentClassRights(documentClassId).stream()
                .sorted(
                        DtoComparator
                                .of(DocumentClassRightInfo.class, sortBy, sortDirection)
                                .withIgnoreCase(true)
                                .withSupport("conditions", s -> !s.getConditions().isEmpty())
                ).collect(Collectors.toList());
        // start and limit are optional and passed through unchanged, so how a missing value is
        // treated is up to Paginator.
        return Paginator
                .forAll(docClassRights)
                .viewPageByOffset(start, limit);
    }

    /**
     * resourceId is a user or group name depending on isGroup; note that the service takes it
     * before isGroup and documentClassId, unlike the controller's parameter order.
     */
    @ResponseBody
    @RequestMapping("forResource")
    public DocumentClassRightInfo getDocumentClassRight(@PathVariable Long documentClassId,
                                                        @RequestParam String resourceId,
                                                        @RequestParam boolean isGroup) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return documentClassProtectionService.getDocumentClassRight(resourceId, isGroup, documentClassId);
    }

    /**
     * Adds a right for one user or group on the class, with the access flags, right level, detach
     * type and condition connection from the DTO.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public RestResult addDocumentClassRight(HttpServletRequest request,
                                            @PathVariable Long documentClassId,
                                            @RequestBody UpsertDocumentClassRightDto documentClassRightDto) {

        // The audit parameters are built before the rights check, so a refused attempt is audited
        // with the full requested values too.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_DOC_CLASS_PROTECTION)
                .params(createAddDocClassRightAuditParams(documentClassId, documentClassRightDto));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Any service exception is recorded as a failed audit and rethrown unchanged, so the
        // exception handlers below still pick the HTTP status.
        try {
            documentClassProtectionService.addDocumentClassRight(documentClassId, documentClassRightDto);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }

        // The success audit is set only after the service returns without an exception.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.PATCH)
    public RestResult updateDocumentClassRight(HttpServletRequest request,
                                               @PathVariable Long documentClassId,
                                               @RequestBody UpsertDocumentClassRightDto documentClassRightDto) {
        // A mutable map is used because the old-versus-new diff is added after the rights check; a
        // refused attempt is therefore audited with only docclassId.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("docclassId", documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EDIT_DOC_CLASS_PROTECTION)
                .params(auditParams);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // The stored right is read before the update so the audit can record each field as
        // old;new, and this read happens after the rights check so unauthorized callers trigger no
        // lookup.
        DocumentClassRightInfo oldDocumentClassRightInfo = documentClassProtectionService.getDocumentClassRight(
                documentClassRightDto.getResourceName(),
                documentClassRightDto.isGroup(),
                documentClassId);
        // putAll keeps the docclassId entry, which createUpdateDocClassRightAuditParams does not
        // include.
        auditParams.putAll(createUpdateDocClassRightAuditParams(oldDocumentClassRightInfo, documentClassRightDto));
        // The map is passed to the builder again so the builder holds the completed parameters
        // whether or not it copied the earlier map.
        auditBuilder.params(auditParams);

        try {
            documentClassProtectionService.updateDocumentClassRight(documentClassId, documentClassRightDto);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Deletes one user's or group's right on the class, identified by resourceId and isGroup as
     * query parameters.
     */
    @RequestMapping(value = "forResource", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDocumentClassRight(HttpServletRequest request,
                                               @PathVariable Long documentClassId,
                                               @RequestParam String resourceId,
                                               @RequestParam boolean isGroup) {

        // The audit stores resourceId under the key "userId" even when isGroup is true.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_DOC_CLASS_PROTECTION)
                .params(createDeleteDocClassRightAuditParams(documentClassId, resourceId, isGroup));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            // Builds the rights-tree path for this class (system, archive, document classes, then
            // the class id), which is where the user or group right is stored.
            String rightLevel = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build();
            // The right is removed from the authorization tree first, then the protection record
            // through the service, and the resource's rights tree is cleared last, after both
            // removals; the steps run in sequence, and an exception from any of them is audited as
            // a failure and rethrown.
            Authorization.deleteRight(rightLevel, resourceId, isGroup);

            documentClassProtectionService.deleteDocumentClassProtection(resourceId, isGroup, documentClassId);

            Authorization.clearRightsTree(resourceId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Adds one condition to a user's or group's right on the class; the DTO carries the condition
     * type, index, operator, negation and value.
     */
    @ResponseBody
    @RequestMapping(value = "conditions", method = RequestMethod.POST)
    public RestResult addDocumentClassRightCondition(HttpServletRequest request,
                                                     @PathVariable Long documentClassId,
                                                     @RequestBody CreateDocumentRightConditionDto documentClassRightConditionDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_DOC_CLASS_PROTECTION_CONDITION)
                .params(createAddDocClassRightConditionAuditParams(documentClassId, documentClassRightConditionDto));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            documentClassProtectionService.addDocumentClassRightCondition(documentClassId, documentClassRightConditionDto);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "conditions/{conditionId}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDocumentClassRightCondition(HttpServletRequest request,
                                                        @PathVariable Long documentClassId,
                                                        @PathVariable Long conditionId) {
        // Both ids are put into the parameters before the rights check, so a refused attempt still
        // records which condition was targeted.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("conditionId", conditionId);
        auditParams.put("documentClassId", documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_DOC_CLASS_PROTECTION_CONDITION)
                .params(auditParams);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Looks the condition up among the class's protections only to capture its type and text
        // for the audit; if no protection of this class has that id, for example id 7 on a class
        // whose conditions are 3 and 4, the result is null and the audit gets empty strings.
        DocumentProtection documentProtection = documentProtectionService.getDocumentProtection(documentClassId).stream()
                .filter(condition -> condition.getId().equals(conditionId))
                .findFirst()
                .orElse(null);
        auditParams.putAll(createDeleteDocClassRightConditionAuditParams(documentProtection));
        auditBuilder.params(auditParams);

        try {
            // The service deletes by conditionId alone; documentClassId is used here only for the
            // lookup and the audit.
            documentClassProtectionService.deleteDocumentClassRightCondition(conditionId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Writes the class's rights as a downloadable file in the format named by the path; it reuses
     * the grid's sort but has no paging, so every right is exported.
     */
    @RequestMapping("export/{extension}")
    @ResponseBody
    public void exportDocumentClassActions(HttpServletResponse response,
                                           @PathVariable Long documentClassId,
                                           @PathVariable String extension,
                                           @RequestParam(required = false, defaultValue = "group") String sortBy,
                                           @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection)
            throws IOException {

        // Same empty-callback rights check as the listing, so a refused export is not audited.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<DocumentClassRightInfo> docClassRights = documentClassProtectionService.getDocumentClassRights(documentClassId).stream()
                .sorted(
                        DtoComparator
                                .of(DocumentClassRightInfo.class, sortBy, sortDirection)
                                .withIgnoreCase(true)
                                .withSupport("conditions", s -> !s.getConditions().isEmpty())
                ).collect(Collectors.toList());
        // Nine columns, each built over the same sorted list and read by its own function:
        // booleans become the "Tak" or "Nie" messages, and the conditions column shows "Tak" when
        // the list is non-empty, matching the boolean sort used for "conditions".
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Nazwa_uzytkownika_grupy"))
                        .data(docClassRights)
                        .by(DocumentClassRightInfo::getResourceName)
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Grupa"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassRightInfo.isGroup() ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie"))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Poziom_uprawnienia"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassProtectionMapper.getRightLevelText(documentClassRightInfo.getRightLevel()))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Dodawanie_dokumentow_w_archiwum"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassRightInfo.isCanAddDocumentInArchive() ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie"))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Dodawanie_dokumentow_w_procesie"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassRightInfo.isCanAddDocumentInProcess() ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie"))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Uprawnienia_warunkowe"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassRightInfo.getConditions().isEmpty() ? messageHelper.getMessage("Nie") : messageHelper.getMessage("Tak"))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Drukowanie"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassRightInfo.isCanPrint() ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie"))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Podglad_wszystkich_dokumentow_z_poziomu_zadania"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassRightInfo.isCanShowAllDocuments() ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie"))
                        .build(),

                ExportColumnBuilder.<DocumentClassRightInfo>create()
                        .name(messageHelper.getMessage("Odlaczanie_dokumentu"))
                        .data(docClassRights)
                        .by(documentClassRightInfo -> documentClassProtectionMapper.getDocumentDetachTypeText(documentClassRightInfo.getDocumentDetachType()))
                        .build()
        );

        // The title and column headers are resolved through messageHelper, so the file follows the
        // current message locale.
        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Uprawnienia")).columns(columns).build();

        // The path value is upper-cased before Enum.valueOf, so "xlsx" looks up XLSX; an unknown
        // value throws IllegalArgumentException before any header is written, and
        // handleBadRequests answers it with 400.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // The headers must be set before getOutputStream is written to; the file name is "export."
        // plus the enum's own extension, for example export.xlsx.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * A null right level or detach type becomes an empty string, because Guava's ImmutableMap
     * rejects null values; the other values are put in as they are.
     */
    private Map<String, Object> createAddDocClassRightAuditParams(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto) {
        String rightLevel = documentClassRightDto.getRightLevel() != null ? documentClassRightDto.getRightLevel().subPath : "";
        String documentDetachType = documentClassRightDto.getDocumentDetachType() != null ? documentClassRightDto.getDocumentDetachType().getType() : "";

        return ImmutableMap.<String, Object>builder()
                .put("docclassId", documentClassId)
                .put("userName", documentClassRightDto.getResourceName())
                .put("isGroup", documentClassRightDto.isGroup())
                .put("rightLevel", rightLevel)
                .put("printingRight", documentClassRightDto.isCanPrint())
                .put("addDocumentInArchive", documentClassRightDto.isCanAddDocumentInArchive())
                .put("addDocumentInProcess", documentClassRightDto.isCanAddDocumentInProcess())
                .put("documentDetach", documentDetachType)
                .put("conditionsLogicalConnection", documentClassRightDto.getLogicalConnection())
                .build();
    }

    /**
     * Each changed field is recorded as "old;new", and booleans print as text, so turning printing
     * on gives "false;true" and an unset old right level becomes ";" followed by the new subPath.
     */
    private Map<String, Object> createUpdateDocClassRightAuditParams(DocumentClassRightInfo oldDocumentClassRight, UpsertDocumentClassRightDto documentClassRightDto) {
        String changePattern = "%s;%s";
        // The logical connection uses "old > new" instead of the semicolon pattern.
        String changePattern2 = "%s > %s";

        // oldDocumentClassRight is dereferenced directly, so the stored right looked up by the
        // caller must be non-null.
        String oldRightLevel = oldDocumentClassRight.getRightLevel() != null ? oldDocumentClassRight.getRightLevel().subPath : "";
        String rightLevel = documentClassRightDto.getRightLevel() != null ? documentClassRightDto.getRightLevel().subPath : "";

        String oldDocumentDetachType = oldDocumentClassRight.getDocumentDetachType() != null ? oldDocumentClassRight.getDocumentDetachType().getType() : "";
        String documentDetachType = documentClassRightDto.getDocumentDetachType() != null ? documentClassRightDto.getDocumentDetachType().getType() : "";

        return ImmutableMap.<String, Object>builder()
                .put("userName", documentClassRightDto.getResourceName())
                .put("isGroup", documentClassRightDto.isGroup())
                .put("rightLevel", String.format(changePattern, oldRightLevel, rightLevel))
                .put("printingRight", String.format(changePattern, oldDocumentClassRight.isCanPrint(), documentClassRightDto.isCanPrint()))
                .put("addDocumentInArchive", String.format(changePattern, oldDocumentClassRight.isCanAddDocumentInArchive(), documentClassRightDto.isCanAddDocumentInArchive()))
                .put("addDocumentInProcess", String.format(changePattern, oldDocumentClassRight.isCanAddDocumentInProcess(), documentClassRightDto.isCanAddDocumentInProcess()))
                .put("documentDetach", String.format(changePattern, oldDocumentDetachType, documentDetachType))
                .put("conditionsLogicalConnection", String.format(changePattern2, oldDocumentClassRight.getLogicalConnection(), documentClassRightDto.getLogicalConnection()))
                .build();
    }

    /**
     * Parameters for a right deletion are only identifiers, since nothing is read from the store
     * before deleting.
     */
    private Map<String, Object> createDeleteDocClassRightAuditParams(Long documentClassId, String resourceId, boolean isGroup) {
        return ImmutableMap.<String, Object>builder()
                .put("docclassId", documentClassId)
                .put("userId", resourceId)
                .put("isGroup", isGroup)
                .build();
    }

    /**
     * The key here is "docClassId", spelled differently from the "docclassId" used by the right
     * audits; optional index, operator and value are replaced by "" when null.
     */
    private Map<String, Object> createAddDocClassRightConditionAuditParams(Long documentClassId, CreateDocumentRightConditionDto documentClassRightConditionDto) {
        return ImmutableMap.<String, Object>builder()
                .put("docClassId", documentClassId)
                .put("userId", documentClassRightConditionDto.getResourceName())
                .put("isGroup", documentClassRightConditionDto.isGroup())
                .put("conditionType", documentClassRightConditionDto.getType())
                .put("docClassIndexId", documentClassRightConditionDto.getDocumentClassIndexId() != null ? documentClassRightConditionDto.getDocumentClassIndexId() : "")
                .put("operator", documentClassRightConditionDto.getOperator() != null ? documentClassRightConditionDto.getOperator() : "")
                .put("isNegation", documentClassRightConditionDto.isNegation())
                .put("value", documentClassRightConditionDto.getValue() != null ? documentClassRightConditionDto.getValue() : "")
                .build();
    }

    /**
     * Accepts null when the condition was not found, and then records both fields as empty
     * strings.
     */
    private Map<String, Object> createDeleteDocClassRightConditionAuditParams(DocumentProtection documentProtection) {
        String conditionType = "";
        String condition = "";
        if (documentProtection != null) {
            conditionType = documentProtection.getConditionType();
            // A missing condition text is replaced by "" because ImmutableMap rejects nulls;
            // conditionType is not checked, so a null type from a found protection would fail at
            // put.
            condition = documentProtection.getCondition() != null ? documentProtection.getCondition() : "";
        }

        return ImmutableMap.<String, Object>builder()
                .put("conditionType", conditionType)
                .put("condition", condition)
                .build();
    }

    /**
     * Catches IllegalArgumentException and ServiceException from any handler in this controller,
     * including those rethrown after a failure audit, logs them and returns a 400 body that
     * carries the exception message.
     */
    @ExceptionHandler({IllegalArgumentException.class, ServiceException.class})
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequests(Exception e) {
        log.error("", e);
        return new RestResult(false, e.getMessage());
    }

    /**
     * Returns 403 with a fixed localized message, without logging and without exposing the
     * exception's own text.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(value = HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }
}
