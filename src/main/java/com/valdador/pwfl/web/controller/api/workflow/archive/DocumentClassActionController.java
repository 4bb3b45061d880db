/*
 * Serves the administration REST API for the actions attached to one document class: it lists
 * event sources and handler class names, lists, pages, reads, creates, updates and deletes
 * actions, and exports them to a downloadable file. Each mapped endpoint first calls
 * assertFullAdministrationRights with a callback. Read endpoints pass an empty callback, while
 * create, update and delete pass one that builds a failure audit. Those three endpoints also fill
 * an AuditBuilder with parameters and leave a success or failure audit on the request under
 * "audit". IllegalArgumentException and ServiceException become 400 responses and
 * NotFullRightsException a 403, each with a RestResult body.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.talrarex.util.ClasspathScanner;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassService;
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
import com.valdador.pwfl.web.dto.archive.ActionSourceDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassActionDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassActionDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassActionDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DocumentClassActionMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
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
 * All endpoint paths below are relative to documents/classes/{documentClassId}/actions, so each
 * handler receives documentClassId even where it does not use it.
 */
@Controller
@RequestMapping(value = "documents/classes/{documentClassId}/actions")
public class DocumentClassActionController {

    /**
     * Used only by handleBadRequests, which logs every 400 before replying.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentClassActionController.class);

    @Autowired
    private DocumentClassActionFinder documentClassActionFinder;

    @Autowired
    private DocumentClassActionMapper documentClassActionMapper;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private ExportService exportService;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private AuthorizationHelper authorizationHelper;


    /**
     * Returns one DTO per DocumentEventTypes constant, in the enum's declaration order as
     * Enum.values() gives it, with no filtering or paging.
     */
    @RequestMapping(value = "sources")
    @ResponseBody
    public List<ActionSourceDto> getDocumentClassActionSources(@PathVariable Long documentClassId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            // no audit
        });

        return Arrays.stream(DocumentEventTypes.values())
                .map(documentClassActionMapper::toActionSourceDto)
                .collect(Collectors.toList());
    }

    @RequestMapping(value = "scripts")
    @ResponseBody
    public List<String> getScripts(@PathVariable Long documentClassId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            // no audit
        });

        // Finds every class on the classpath that implements DocumentEventHandler and returns
        // their fully qualified names, ordered by their upper-cased form. This ordering ignores
        // case, so com.a.alpha comes before com.a.Zeta, although plain string order would put the
        // upper-case Z (90) before the lower-case a (97).
        return ClasspathScanner.getAllClassesWithInterface(DocumentEventHandler.class).stream()
                .map(Class::getName)
                .sorted(Comparator.comparing(String::toUpperCase))
                .collect(Collectors.toList());
    }

    @RequestMapping
    @ResponseBody
    public CountedResult<DocumentClassActionDto> getDocumentClassActions(@PathVariable Long documentClassId,
                                                                         @RequestParam(required = false) Integer start,
                                                                         @RequestParam(required = false) Integer limit,
                                                                         @RequestParam(required = false, defaultValue = "id") String sortBy,
                                                                         @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            // no audit
        });

        // The whole list for the class is mapped and sorted before paging, so page boundaries
        // follow the requested order. Sort keys source, type and value have no direct comparable
        // property, so they are mapped to the nested name of each; any other sortBy is resolved by
        // DtoComparator against DocumentClassActionDto. For example, sortBy=type with DESC orders
        // by getType().getName() in descending order.
        List<DocumentClassActionDto> docClassActions = documentClassActionFinder.findByDocumentClass(documentClassId, "documentClass")
                .stream().map(documentClassActionMapper::toDocumentClassActionDto)
                .sorted(DtoComparator.of(DocumentClassActionDto.class, sortBy, sortDirection).withIgnoreCase(true)
                        .withSupport("source", item -> item.getSource().getName())
                        .withSupport("type", item -> item.getType().getName())
                        .withSupport("value", item -> item.getValue().getName()))
                .collect(Collectors.toList());

        // start and limit are optional and are passed through unchanged, possibly null, so the
        // Paginator decides what a missing offset or page size means.
        return Paginator.forAll(docClassActions).viewPageByOffset(start, limit);
    }

    @RequestMapping(value = "{docClassActionId}")
    @ResponseBody
    public DocumentClassActionDto getDocumentClassAction(@PathVariable Long documentClassId,
                                                         @PathVariable Long docClassActionId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            // no audit
        });

        // Looks the action up by its own id only; documentClassId from the path is not used in the
        // lookup.
        DocumentClassAction documentClassAction = documentClassActionFinder.get(docClassActionId, "documentClass");
        return documentClassActionMapper.toDocumentClassActionDto(documentClassAction);
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public RestResult addDocumentClassAction(HttpServletRequest request,
                                             @PathVariable Long documentClassId,
                                             @RequestBody CreateDocumentClassActionDto documentClassActionDto) {
        // The map holds only docclassId until the rights check passes, so an audit for a refused
        // request carries no action details.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("docclassId", documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_DOC_CLASS_ACTION)
                .params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Action details are merged in after authorization and handed to the builder again, so the
        // success and failure audits below include them.
        auditParams.putAll(createAddActionAuditParams(documentClassActionDto));
        auditBuilder.params(auditParams);

        // Mapping and saving share one try block so that a failure in either one records a failure
        // audit before the exception is rethrown to the exception handlers below.
        try {
            DocumentClassAction documentClassAction = documentClassActionMapper.toEntity(documentClassActionDto);
            documentClassService.addActionToDocumentClass(documentClassId, documentClassAction);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        // Reached only when the save returned normally; the audit is left on the request, and the
        // method itself does not persist it.
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    @ResponseBody
    @RequestMapping(value = "{documentClassActionId}", method = RequestMethod.PATCH)
    public RestResult updateDocumentClassAction(HttpServletRequest request,
                                                @PathVariable Long documentClassId,
                                                @PathVariable Long documentClassActionId,
                                                @RequestBody UpdateDocumentClassActionDto documentClassActionDto) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("docclassId", documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EDIT_DOC_CLASS_ACTION)
                .params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // The existing action is looked up by the id inside the request body, not by the
        // documentClassActionId path variable.
        DocumentClassAction oldDocumentClassAction = documentClassActionFinder.get(documentClassActionDto.getId());

        // This check must precede createUpdateActionAuditParams, which reads the old action's
        // name. A missing action records a failure audit and throws IllegalArgumentException,
        // which handleBadRequests turns into a 400 carrying the localized message formatted with
        // the id.
        if (oldDocumentClassAction == null) {
            auditBuilder.buildFailure(request);
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_akcji_klasy_dokumentow", documentClassActionDto.getId()));
        }

        auditParams.putAll(createUpdateActionAuditParams(documentClassActionDto, oldDocumentClassAction));
        auditBuilder.params(auditParams);

        // Same audit-then-rethrow pattern as in addDocumentClassAction: the failure audit is
        // stored on the request and the exception still reaches the handlers.
        try {
            DocumentClassAction documentClassAction = documentClassActionMapper.toEntity(documentClassActionDto);
            documentClassService.updateDocumentClassAction(documentClassAction);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    @RequestMapping(value = "{documentClassActionId}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDocumentClassAction(HttpServletRequest request,
                                                @PathVariable Long documentClassId,
                                                @PathVariable Long documentClassActionId) {

        // Delete audit parameters come from the path ids alone, so no lookup is needed and the
        // same parameters serve both the refused-rights audit and the result audit.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_DOC_CLASS_ACTION)
                .params(createDeleteActionAuditParams(documentClassId, documentClassActionId));

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            documentClassService.deleteDocumentClassAction(documentClassActionId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    @RequestMapping(value = "export/{extension}")
    @ResponseBody
    public void exportDocumentClassActions(HttpServletResponse response,
                                           @PathVariable Long documentClassId,
                                           @PathVariable String extension,
                                           @RequestParam(required = false, defaultValue = "id") String sortBy,
                                           @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
            // no audit
        });

        // Builds the same sorted list as getDocumentClassActions, including the source, type and
        // value sort keys, but without paging, so the export holds every action of the class.
        List<DocumentClassActionDto> documentClassActions = documentClassActionFinder.findByDocumentClass(documentClassId, "documentClass")
                .stream().map(documentClassActionMapper::toDocumentClassActionDto)
                .sorted(DtoComparator.of(DocumentClassActionDto.class, sortBy, sortDirection).withIgnoreCase(true)
                        .withSupport("source", item -> item.getSource().getName())
                        .withSupport("type", item -> item.getType().getName())
                        .withSupport("value", item -> item.getValue().getName()))
                .collect(Collectors.toList());

        // Six columns, each reading its cell from the same sorted list, with headers taken from
        // localized message keys. The mapping column formats the translated mappings through the
        // mapper, and the last column renders the invoke-for-new-version flag as the localized yes
        // or no message.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Nazwa_akcji"))
                        .data(documentClassActions)
                        .by(DocumentClassActionDto::getName).build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Zrodlo_akcji"))
                        .data(documentClassActions)
                        .by(documentClassActionDto -> documentClassActionDto.getSource().getName()).build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Typ_akcji"))
                        .data(documentClassActions)
                        .by(documentClassActionDto -> documentClassActionDto.getType().getName()).build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Wartosc"))
                        .data(documentClassActions)
                        .by(documentClassActionDto -> documentClassActionDto.getValue().getName()).build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Mapowanie"))
                        .data(documentClassActions)
                        .by(documentClassActionDto -> documentClassActionMapper.getFormattedMappings(documentClassActionDto.getTranslatedMappings())).build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Wykonuj_dla_nowych_wersji"))
                        .data(documentClassActions)
                        .by(documentClassActionDto -> documentClassActionDto.getInvokeForNewVersion()
                                ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie")).build());

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Akcje"))
                .columns(columns)
                .build();

        // The path segment is upper-cased and resolved with Enum.valueOf, so "csv" is looked up as
        // CSV. A name with no matching constant throws IllegalArgumentException, which becomes a
        // 400 before any header is set or anything is written to the response.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The download name is "export." followed by the enum's own extension string, not the raw
        // path segment.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Guava's ImmutableMap.Builder rejects null values, so a missing process value is stored as an
     * empty string. The source and type entries take the public value field of each nested value.
     */
    private Map<String, Object> createAddActionAuditParams(CreateDocumentClassActionDto documentClassActionDto) {
        String actionProcess = documentClassActionDto.getValue().getValue() != null ? documentClassActionDto.getValue().getValue() : "";
        return ImmutableMap.<String, Object>builder()
                .put("actionName", documentClassActionDto.getName())
                .put("actionSource", documentClassActionDto.getSource().getValue().value)
                .put("actionType", documentClassActionDto.getType().getValue().value)
                .put("actionProcess", actionProcess)
                .build();
    }

    private Map<String, Object> createUpdateActionAuditParams(UpdateDocumentClassActionDto documentClassActionDto, DocumentClassAction oldDocumentClassAction) {
        // ImmutableMap rejects null values
        String actionProcess = documentClassActionDto.getValue().getValue() != null ? documentClassActionDto.getValue().getValue() : "";
        // actionName records the rename as "old > new"; for example, old name Notify and new name
        // Notify all give "Notify > Notify all". The other entries describe the new state only.
        return ImmutableMap.<String, Object>builder()
                .put("actionName", String.format("%s > %s", oldDocumentClassAction.getName(), documentClassActionDto.getName()))
                .put("actionSource", documentClassActionDto.getSource().getValue().value)
                .put("actionType", documentClassActionDto.getType().getValue().value)
                .put("actionProcess", actionProcess)
                .build();
    }

    /**
     * Holds only identifiers because the delete request carries no action body; docclassId repeats
     * the key used by the add and update audits.
     */
    private Map<String, Object> createDeleteActionAuditParams(Long documentClassId, Long documentClassActionId) {
        return ImmutableMap.<String, Object>builder()
                .put("docclassId", documentClassId)
                .put("actionId", documentClassActionId)
                .build();
    }

    /**
     * Catches these exceptions from every handler in this controller, including the
     * invalid-extension and missing-action cases. It replies 400 with success false and the
     * exception's own message.
     */
    @ExceptionHandler({IllegalArgumentException.class, ServiceException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequests(Exception e) {
        // Logs the full stack trace with an empty message, since the reply body carries only the
        // exception message.
        log.error("", e);
        return new RestResult(false, e.getMessage());
    }

    /**
     * Raised by assertFullAdministrationRights, after it has run the failure callback passed to
     * it. The reply is a 403 with a fixed localized message rather than the exception's message.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
