/*
 * Serves the REST endpoints for document templates under /templates: checking that a template's
 * file exists and can be accessed, listing a process's templates page by page, and creating,
 * updating, deleting and exporting them. Incoming DTOs become entities through
 * DocumentTemplateMapper before DocumentTemplateService gets them, and read results are mapped
 * back the same way. Each change builds an audit record with AuditBuilder and stores it on the
 * request under the "audit" attribute, marked as success or failure by how the service call ends.
 * A ServiceException thrown by any endpoint here becomes a 400 response through handleBadRequest.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.web.dto.RestResult;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.FileService;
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
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.NewDocumentTemplateDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentTemplateDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentTemplateDto;
import com.valdador.pwfl.web.support.DocumentTemplateMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/templates")
public class DocumentTemplateController {

    @Autowired
    private DocumentTemplateService documentTemplateService;

    @Autowired
    private DocumentTemplateMapper documentTemplateMapper;

    @Autowired
    private ExportService exportService;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private FileService fileService;

    /**
     * Returns FileService's verdict on whether the stored file behind template id exists and can
     * be accessed, but only after checking that the template exists and belongs to processDefId.
     */
    @RequestMapping(value = "{processDefId}/{id}/validate", method = RequestMethod.GET)
    @ResponseBody
    public boolean validateDocumentTemplate(
            @PathVariable String processDefId,
            @PathVariable Long id) {

        DocumentTemplateTable documentTemplateTable = documentTemplateService.get(id);
        // A missing template and a template of another process are reported the same way, as a
        // ServiceException that handleBadRequest turns into a 400 carrying the localized message.
        if (documentTemplateTable == null || !documentTemplateTable.getProcessId().equals(processDefId)) {
            throw new ServiceException(messageHelper.getMessage("Szablon_nie_istnieje"));
        }
        return fileService.validateFileExistsAndHasRightsToIt(documentTemplateTable.getTemplatePath());

    }

    /**
     * Returns one page of a process's templates together with a total, so the client can page;
     * start and limit are required and passed to the service unchanged, sortBy defaults to
     * templateName and the direction to ASC.
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<ReadDocumentTemplateDto> getDocumentTemplates(
            @RequestParam String processId,
            @RequestParam Integer start,
            @RequestParam Integer limit,
            @RequestParam(required = false, defaultValue = "templateName") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
    ) {
        List<ReadDocumentTemplateDto> documentTemplates = documentTemplateService
                .getDocumentTemplatesForProcess(processId, start, limit, sortBy, sortDirection)
                .stream()
                .map(documentTemplateMapper::toReadDocumentTemplateDto)
                .collect(Collectors.toList());
        // The total comes from a separate count over the whole process, not from the page: with 45
        // templates and limit 20, the page holds at most 20 rows and count is 45.
        long count = documentTemplateService.getDocumentTemplatesCountForProcess(processId);

        return new CountedResult<>(count, documentTemplates);
    }

    /**
     * Creates a template from the request body and answers 201 on success or 400 with the
     * service's message when it rejects the input.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<RestResult> create(HttpServletRequest request, @RequestBody NewDocumentTemplateDto documentTemplateDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_DOCUMENT_TEMPLATE);

        // Audit parameters come from the request body before the service call, so a rejected
        // template is still audited with what the client sent.
        auditBuilder.params(createAddTemplateAuditParams(documentTemplateDto));

        try {
            documentTemplateService.addDocumentTemplate(documentTemplateMapper.toEntity(documentTemplateDto));
            request.setAttribute("audit", auditBuilder.buildSuccess());

            return new ResponseEntity<>(new RestResult(true), HttpStatus.CREATED);

        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is turned into a failure audit and a 400; any other
            // exception leaves the method before an audit attribute is set.
            request.setAttribute("audit", auditBuilder.buildFailure());

            return new ResponseEntity<>(new RestResult(false, e.getMessage()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Updates the template named by the id in the body, auditing its old and new name and path.
     */
    @RequestMapping(method = RequestMethod.PATCH)
    public ResponseEntity<RestResult> update(HttpServletRequest request, @RequestBody UpdateDocumentTemplateDto documentTemplateDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EDIT_DOCUMENT_TEMPLATE);

        // Starts with the new name and path only, so if reading the existing row throws
        // IllegalArgumentException, the failure audit still carries the submitted values.
        Map<String, Object> params = createInitialUpdateTemplateAuditParams(documentTemplateDto);
        try {
            DocumentTemplateTable oldDocumentTemplate = documentTemplateService.get(documentTemplateDto.getId());
            // From here on, params holds old and new values side by side, and both the success and
            // the failure branch use this fuller map.
            params = createFullUpdateTemplateAuditParams(Optional.ofNullable(oldDocumentTemplate), documentTemplateDto);
            documentTemplateService.updateDocumentTemplate(documentTemplateMapper.toEntity(documentTemplateDto));

            auditBuilder.params(params);
            request.setAttribute("audit", auditBuilder.buildSuccess());

            return new ResponseEntity<>(new RestResult(true), HttpStatus.OK);
        } catch (IllegalArgumentException e) {
            auditBuilder.params(params);
            request.setAttribute("audit", auditBuilder.buildFailure());

            return new ResponseEntity<>(new RestResult(false, e.getMessage()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Deletes by an id passed as a request parameter; the lookup decides the outcome, 200 with a
     * success audit or 404 with a failure audit.
     */
    @RequestMapping(method = RequestMethod.DELETE)
    public ResponseEntity<RestResult> delete(HttpServletRequest request, @RequestParam long docTemplateId) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_DOCUMENT_TEMPLATE);

        // Only the id is known before the lookup, so these parameters serve the not-found audit.
        Map<String, Object> params = initDeleteTemplateAuditParams(docTemplateId);
        DocumentTemplateTable documentTemplate = documentTemplateService.get(docTemplateId);
        if (documentTemplate != null) {
            documentTemplateService.delete(documentTemplate);

            // The success audit takes processId and id from the deleted entity rather than from
            // the request.
            auditBuilder.params(createDeleteTemplateAuditParams(documentTemplate));
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(new RestResult(true), HttpStatus.OK);
        } else {
            auditBuilder.params(params);
            request.setAttribute("audit", auditBuilder.buildFailure());

            return new ResponseEntity<>(new RestResult(false, messageHelper.getMessage("Szablon_nie_istnieje")), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Streams every template of a process as a downloadable file in the format named by the path
     * segment, sorted like the list endpoint.
     */
    @SuppressWarnings("rawtypes")
	@RequestMapping(method = RequestMethod.GET, value = "export/{extension}")
    public void export(HttpServletResponse response,
                       @PathVariable String extension,
                       @RequestParam String processId,
                       @RequestParam(required = false, defaultValue = "templateName") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
    ) throws IOException {

        List<ReadDocumentTemplateDto> documentTemplates = documentTemplateService
                .getDocumentTemplatesForProcess(processId, 0, Integer.MAX_VALUE, sortBy, sortDirection)
                .stream()
                .map(documentTemplateMapper::toReadDocumentTemplateDto)
                .collect(Collectors.toList());

        // Two columns, name and path, each fed the same list and reading one getter per row.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Nazwa_szablonu"))
                        .data(documentTemplates)
                        .by(ReadDocumentTemplateDto::getTemplateName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Sciezka_szablonu"))
                        .data(documentTemplates)
                        .by(ReadDocumentTemplateDto::getTemplatePath)
                        .build()
        );

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Szablony_dokumentow"))
                .columns(columns)
                .build();

        // The segment is upper-cased before lookup, so "pdf" is matched as PDF; a value with no
        // matching constant makes valueOf throw IllegalArgumentException, which the
        // ServiceException handler here does not catch.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        // Writes straight into the response stream, so the content type and Content-Disposition
        // headers must be set before this call.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Null or empty fields become "" because Guava's ImmutableMap rejects null values and would
     * throw NullPointerException while building the map.
     */
    private Map<String, Object> createAddTemplateAuditParams(NewDocumentTemplateDto documentTemplate) {
        return ImmutableMap.<String, Object>builder()
                .put("processId", StringUtils.defaultIfEmpty(documentTemplate.getProcessId(), ""))
                .put("templateName", StringUtils.defaultIfEmpty(documentTemplate.getTemplateName(), ""))
                .put("templatePath", StringUtils.defaultIfEmpty(documentTemplate.getTemplatePath(), ""))
                .build();
    }

    private Map<String, Object> createInitialUpdateTemplateAuditParams(UpdateDocumentTemplateDto updateDocumentTemplateDto) {
        return ImmutableMap.<String, Object>builder()
                .put("templateName", StringUtils.defaultIfEmpty(updateDocumentTemplateDto.getTemplateName(), ""))
                .put("templatePath", StringUtils.defaultIfEmpty(updateDocumentTemplateDto.getTemplatePath(), ""))
                .build();
    }

    /**
     * Each of name and path is written as old value, "; ", new value: old name "Invoice" and new
     * name "Bill" give "Invoice; Bill", and with no old row the result is "; Bill" and processId
     * is "".
     */
    private Map<String, Object> createFullUpdateTemplateAuditParams(Optional<DocumentTemplateTable> oldDocumentTemplate,
                                                                    UpdateDocumentTemplateDto updateDocumentTemplateDto) {
        return ImmutableMap.<String, Object>builder()
                .put("processId", oldDocumentTemplate.map(DocumentTemplateTable::getProcessId).orElse(""))
                .put("templateName", StringUtils.defaultIfEmpty(String.format("%s; %s",
                        oldDocumentTemplate.map(DocumentTemplateTable::getTemplateName).orElse(""),
                        updateDocumentTemplateDto.getTemplateName()), ""))
                .put("templatePath", StringUtils.defaultIfEmpty(String.format("%s; %s",
                        oldDocumentTemplate.map(DocumentTemplateTable::getTemplatePath).orElse(""),
                        updateDocumentTemplateDto.getTemplatePath()), ""))
                .build();
    }

    private Map<String, Object> initDeleteTemplateAuditParams(long docTemplateId) {
        return ImmutableMap.<String, Object>builder()
                .put("docTemplateId", docTemplateId)
                .build();
    }

    /**
     * Used only after a successful delete, when the entity has been read.
     */
    private Map<String, Object> createDeleteTemplateAuditParams(DocumentTemplateTable documentTemplate) {
        return ImmutableMap.<String, Object>builder()
                .put("processId", documentTemplate.getProcessId())
                .put("docTemplateId", documentTemplate.getId())
                .build();
    }

    /**
     * Catches ServiceException from any handler method of this controller and answers 400 with a
     * RestResult holding its message.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequest(Exception e) {
        return new RestResult(false, e.getMessage());
    }

}
