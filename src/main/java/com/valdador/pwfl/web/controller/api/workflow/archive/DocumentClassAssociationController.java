/*
 * Serves a JSON web API under /documents that lets administrators list, view, create, update,
 * delete and export links between document classes, and lets users see which documents are linked
 * to a given document. Admin endpoints first call the authorization helper. Write endpoints also
 * build an audit record with AuditBuilder, store it on the request as attribute "audit" on success
 * or failure, and rethrow failures so the exception handlers below turn them into 409 or 403
 * replies with a RestResult body. Read endpoints load domain associations through
 * DocumentClassAssociationService and convert them with DocumentClassAssociationMapper before
 * paging, exporting or merging them.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.exception.DocumentClassAssociationAlreadyExistsException;
import com.valdador.pwfl.archive.exception.DocumentClassAssociationDoesNotExistException;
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
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.archive.AssociatedDocumentsDto;
import com.valdador.pwfl.web.dto.archive.AssociatedIndexesDto;
import com.valdador.pwfl.web.dto.archive.DisplayedIndexDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassAssociationDto;
import com.valdador.pwfl.web.dto.archive.DocumentDto;
import com.valdador.pwfl.web.dto.archive.UpsertDocumentClassAssociationDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DocumentClassAssociationMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

@Controller
@RequestMapping("/documents")
public class DocumentClassAssociationController {

    /**
     * Used only by handleBadRequests to log the conflict exceptions with their stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentClassAssociationController.class);

    @Autowired
    private DocumentClassAssociationService documentClassAssociationService;
    @Autowired
    private DocumentService documentService;
    @Autowired
    private DocumentClassAssociationMapper documentClassAssociationMapper;
    @Autowired
    private ExportService exportService;
    @Autowired
    private MessageHelperBean messageHelper;
    /**
     * Admin endpoints call its assertFullAdministrationRights before doing any work. A
     * NotFullRightsException that reaches this controller becomes a 403 through
     * handleNotFullRightsException.
     */
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Lists the associations in which the given class is the parent, with defaults start=0 and
     * limit=20.
     */
    @RequestMapping("classes/{documentClassId}/associations")
    @ResponseBody
    public CountedResult<DocumentClassAssociationDto> getDocumentClassAssociations(
            @PathVariable final Long documentClassId,
            @RequestParam(defaultValue = "0") Integer start,
            @RequestParam(defaultValue = "20") Integer limit) {
        // The empty callback means nothing is audited on this path, unlike the write endpoints,
        // which pass a callback that builds a failure audit.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<DocumentClassAssociationDto> documentClassAssociations =
                documentClassAssociationService.getDocClassAssociationsForParentDocClass(documentClassId).stream()
                        .map(documentClassAssociationMapper::toDocumentClassAssociationDto)
                        .collect(Collectors.toList());

        // Paging happens in memory: every association for the class is fetched and mapped first,
        // and only then is the page at offset start with size limit cut out, so cost follows the
        // total count rather than the page size.
        return Paginator
                .forAll(documentClassAssociations)
                .viewPageByOffset(start, limit);
    }


    @RequestMapping("classes/{documentClassId}/associations/{documentClassAssociationId}")
    @ResponseBody
    public DocumentClassAssociationDto getDocumentClassAssociation(@PathVariable final Long documentClassId,
                                                                   @PathVariable final Long documentClassAssociationId) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return documentClassAssociationMapper.toDocumentClassAssociationDto(
                documentClassAssociationService.get(documentClassAssociationId));
    }

    @RequestMapping(value = "classes/associations", method = RequestMethod.POST)
    @ResponseBody
    public RestResult addDocumentClassAssociation(HttpServletRequest request,
                                                             @RequestBody final UpsertDocumentClassAssociationDto upsertDocumentClassAssociationDto) {
        // The audit type is set first so that every later failure path records under the
        // add-association type.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADMIN_ADD_DOC_CLASS_ASSOCIATION);
        DocumentClassAssociation documentClassAssociation = documentClassAssociationMapper.toDocumentClassAssociation(upsertDocumentClassAssociationDto);
        // Params come from the mapped entity and are attached before the rights check. A failure
        // audit built in the rights callback therefore already names both classes, the indexes and
        // the separator.
        auditBuilder.params(buildAddAssociationParams(documentClassAssociation));
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Any exception from the service, such as an already-exists conflict, leaves a failure
        // audit on the request and is rethrown so that handleBadRequests or another handler still
        // shapes the response.
        try {
            documentClassAssociationService.createDocumentClassAssociation(documentClassAssociation);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        // Reached only when creation did not throw.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "classes/associations/{associationId}", method = RequestMethod.PUT)
    @ResponseBody
    public RestResult updateDocumentClassAssociation(HttpServletRequest request,
                                                             @RequestBody final UpsertDocumentClassAssociationDto upsertDocumentClassAssociationDto,
                                                             @PathVariable final Long associationId) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADMIN_UPDATE_DOC_CLASS_ASSOCIATION);
        // Here the rights check runs before anything is loaded, so the builder handed to the
        // failure callback carries only the audit type and no params.
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        // The stored association is loaded before the update so that its old child class, indexes
        // and separator can be recorded beside the new values.
        DocumentClassAssociation associationToUpdate = documentClassAssociationService.get(associationId);
        DocumentClassAssociation updatedDocumentClassAssociation = documentClassAssociationMapper.toDocumentClassAssociation(upsertDocumentClassAssociationDto);
        auditBuilder.params(buildUpdateAssociationParams(associationToUpdate, updatedDocumentClassAssociation));

        try {
            // Failure handling mirrors the add endpoint: a failure audit is set on the request,
            // then the exception is rethrown.
            documentClassAssociationService.updateDocumentClassAssociation(associationId, updatedDocumentClassAssociation);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    @RequestMapping(value = "classes/{documentClassId}/associations/{associationId}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDocumentClassAssociation(HttpServletRequest request,
            @PathVariable Long documentClassId, @PathVariable Long associationId) {
        // The mutable map starts with just the id, so an audit built by the rights callback can
        // still identify which association was targeted.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("association_id", associationId);

        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADMIN_DELETE_DOC_CLASS_ASSOCIATION).params(auditParams);
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Loaded before deletion so that the class names can still be read for the audit.
        // buildDeleteAssociationParams tolerates a null result by writing empty names.
        DocumentClassAssociation documentClassAssociationToDelete = documentClassAssociationService.get(associationId);
        // The helper's entries are copied into the same map, and the map is then set again on the
        // builder so the final audit holds the id plus both class names.
        auditParams.putAll(buildDeleteAssociationParams(documentClassAssociationToDelete));
        auditBuilder.params(auditParams);

        try {
            documentClassAssociationService.deleteDocumentClassAssociationById(associationId);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    /**
     * Writes a file download of the class's associations straight to the response. The extension
     * path segment picks both the file format and how the index lists are laid out.
     */
    @RequestMapping("classes/{documentClassId}/associations/export/{extension}")
    @ResponseBody
    public void exportDocumentClassAssociations(HttpServletResponse response,
                                                @PathVariable Long documentClassId,
                                                @PathVariable String extension) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<DocumentClassAssociationDto> documentClassAssociations =
                documentClassAssociationService.getDocClassAssociationsForParentDocClass(documentClassId).stream()
                        .map(documentClassAssociationMapper::toDocumentClassAssociationDto)
                        .collect(Collectors.toList());

        // All four columns share the same DTO list, and each pulls one value per row through its
        // extractor; header names come from message keys. The extension is lowercased for the
        // formatters because they compare it to "pdf" exactly, so "PDF" in the URL still gets the
        // pdf layout.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Powiazana_klasa"))
                        .data(documentClassAssociations)
                        .by(DocumentClassAssociationDto::getChildClassName).build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Powiazane_indeksy"))
                        .data(documentClassAssociations)
                        .by(documentClassAssociation ->
                                getFormattedAssociatedIndexes(documentClassAssociation.getAssociatedIndexes(), extension.toLowerCase()))
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Wyswietlane_indeksy"))
                        .data(documentClassAssociations)
                        .by(documentClassAssociation ->
                                getFormattedDisplayedIndexes(documentClassAssociation.getDisplayedIndexes(), extension.toLowerCase()))
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Separator"))
                        .data(documentClassAssociations)
                        .by(DocumentClassAssociationDto::getSeparator).build()
        );

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Klasy_powiazane"))
                .columns(columns)
                .build();
        // Enum valueOf needs the exact constant name, hence toUpperCase. An unknown extension
        // throws IllegalArgumentException here, before any header or byte has been written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // The generic binary type plus an attachment Content-Disposition makes the client save the
        // body as export.<ext>, using the enum's own extension string.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Unlike the admin endpoints, no rights assertion is made here; the logged user's name is
     * passed to the mapper instead.
     */
    @RequestMapping("{documentId}/associations")
    @ResponseBody
    public List<AssociatedDocumentsDto> getDocumentAssociations(@PathVariable final Long documentId) {
        String userName = SessionUtils.getLoggedUserName();
        // Associations are defined per class, so the document's class decides which associations
        // apply.
        Long documentClassId = documentService.getDocument(documentId).getDocumentClassId();

        List<DocumentClassAssociation> parentAssociations =
                documentClassAssociationService.getDocClassAssociationsForParentDocClass(documentClassId);

        // Parent-side entries come from associations where the document's class is the parent,
        // each turned into a summary for its linked class.
        List<AssociatedDocumentsDto> parentAssociationDtos = parentAssociations.stream()
                .map(association -> documentClassAssociationMapper.getParentSideAssociatedDocumentsDto(association,
                        documentId, documentClassId, userName))
                .collect(Collectors.toList());

        // skip child-side associations whose class is already covered by a parent-side association
        List<DocumentClassAssociation> childAssociations =
                (documentClassAssociationService.getDocClassAssociationsForChildDocClass(documentClassId).stream())
                .filter(association -> parentAssociations.stream()
                            .noneMatch(parentAssociation -> parentAssociation.getChildClass().getId()
                                    .equals(association.getParentClass().getId())))
                .collect(Collectors.toList());

        // The child-side mapping also receives the parent-side DTOs built above.
        List<AssociatedDocumentsDto> childAssociationDtos = childAssociations.stream()
                .map(association -> documentClassAssociationMapper.getChildSideAssociatedDocumentsDto(association,
                        documentId, documentClassId, userName, parentAssociationDtos))
                .collect(Collectors.toList());

        List<AssociatedDocumentsDto> associatedDocumentsDtos = new ArrayList<>();
        associatedDocumentsDtos.addAll(parentAssociationDtos);
        // Each child-side DTO is merged by documentClassId. If an entry with that class id is
        // already in the result, its documentsCount absorbs this one; otherwise the DTO is
        // appended. For example, child entries for class 9 with counts 1 and 4 end up as a single
        // entry with count 5: the first is appended, and the second then matches it.
        childAssociationDtos.forEach(dto -> addChildAssociationDtoToResult(associatedDocumentsDtos, dto));
        return associatedDocumentsDtos;
    }


    /**
     * Returns one page of documents in the given linked class plus the total count, with defaults
     * start 0, limit 20 and sorting by fileId ascending.
     */
    @RequestMapping("{documentId}/associations/classes/{childDocumentClassId}")
    @ResponseBody
    public CountedResult<DocumentDto> getDocumentClassAssociatedDocumentsByChildClass(
            @PathVariable final Long documentId,
            @PathVariable final Long childDocumentClassId,
            @RequestParam(defaultValue = "0") Integer start,
            @RequestParam(defaultValue = "20") Integer limit,
            @RequestParam(defaultValue = "fileId") String sortBy,
            @RequestParam(defaultValue = "ASC") SortDirection sortDirection){
        String userName = SessionUtils.getLoggedUserName();
        CountedResult<WfDocument> documents =
                getDocumentDtoCountedResult(documentId, childDocumentClassId, start, limit, sortBy, sortDirection, userName);
        // Only the page's documents are converted; the total is taken unchanged from the service
        // result.
        List<DocumentDto> documentDtos = documents.getData().stream()
                .map(doc -> documentClassAssociationMapper.toDocumentDto(doc, userName))
                .collect(Collectors.toList());
        return new CountedResult<>(documents.getTotal(), documentDtos);
    }

    @RequestMapping(value = "{documentId}/associations/classes/{childDocumentClassId}/list", method = RequestMethod.GET)
    @ResponseBody
    public List<DocumentDto> getDocumentClassAssociatedDocuments(
            @PathVariable final Long documentId,
            @PathVariable final Long childDocumentClassId,
            @RequestParam(defaultValue = "0") Integer start,
            @RequestParam(defaultValue = "20") Integer limit,
            @RequestParam(defaultValue = "fileId") String sortBy,
            @RequestParam(defaultValue = "ASC") SortDirection sortDirection ){
        // Runs the same query as the counted endpoint but drops the total and converts with
        // DocumentDto.fromDocument rather than the user-aware mapper.
        return getDocumentDtoCountedResult(documentId, childDocumentClassId, start, limit, sortBy, sortDirection, SessionUtils.getLoggedUserName()).getData().stream()
                .map(DocumentDto::fromDocument)
                .collect(Collectors.toList());
    }

    /**
     * Both association conflicts map to 409 Conflict, and the exception message is sent back as
     * the RestResult error text.
     */
    @ExceptionHandler({DocumentClassAssociationDoesNotExistException.class,
            DocumentClassAssociationAlreadyExistsException.class})
    @ResponseStatus(value = HttpStatus.CONFLICT)
    @ResponseBody
    public RestResult handleBadRequests(Exception e) {
        // The log message is empty; the logged exception and its stack trace carry the detail.
        log.error("", e);
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(value = HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        // The reply uses a localized message instead of the exception's own text.
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

    /**
     * Resolves the document's class, then asks the service for the requested page. The sort
     * direction is passed as its enum constant name, for example "ASC". It returns domain
     * documents, which the callers convert.
     */
    private CountedResult<WfDocument> getDocumentDtoCountedResult(Long documentId, Long childDocumentClassId,
                                                                  Integer start, Integer limit, String sortBy, SortDirection sortDirection, String userName) {
        Long documentClassId = documentService.getDocument(documentId).getDocumentClassId();
        return documentClassAssociationService.getAssociatedDocumentsFromClass(documentClassId, documentId,
                childDocumentClassId, start, limit, sortBy, sortDirection.name(), userName);
    }

    /**
     * Searches the result linearly by class id; the first match wins.
     */
    private void addChildAssociationDtoToResult(List<AssociatedDocumentsDto> associatedDocumentsDtos,
                                                AssociatedDocumentsDto dto) {
        Optional<AssociatedDocumentsDto> associatedDocumentsDto =
                associatedDocumentsDtos.stream()
                        .filter(parentDto -> parentDto.getDocumentClassId().equals(dto.getDocumentClassId())).findFirst();

        if (associatedDocumentsDto.isPresent()){
            AssociatedDocumentsDto existingDto = associatedDocumentsDto.get();
            existingDto.setDocumentsCount(existingDto.getDocumentsCount() + dto.getDocumentsCount());
        } else {
            associatedDocumentsDtos.add(dto);
        }
    }

    /**
     * Renders each index pair as "parent -> child". Pairs P/C and Q/D give "P -> C;Q -> D", and
     * for pdf the ";\n" delimiter puts each pair on its own line.
     */
    private String getFormattedAssociatedIndexes(List<AssociatedIndexesDto> associatedIndexes, String fileExtension) {
        String pattern = "%s -> %s";
        String delimiter = ";";
        if(fileExtension.equals("pdf")) {
            delimiter = ";\n";
        }

        return associatedIndexes.stream()
                .map(index -> String.format(pattern, index.getParentIndexName(), index.getChildIndexName()))
                .collect(Collectors.joining(delimiter));
    }

    /**
     * Joins displayed index names with "," or, for pdf, with ", ". For example, names X and Y give
     * "X,Y" or "X, Y".
     */
    private String getFormattedDisplayedIndexes(List<DisplayedIndexDto> displayedIndexes, String fileExtension) {
        String delimiter = ",";
        if(fileExtension.equals("pdf")) {
            delimiter = ", ";
        }

        return displayedIndexes.stream()
                .map(DisplayedIndexDto::getIndexName)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * A LinkedHashMap keeps the keys in the audit record in insertion order.
     */
    private Map<String, Object> buildAddAssociationParams(DocumentClassAssociation documentClassAssociation) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("baseClass", documentClassAssociation.getParentClass().getName());
        params.put("associatedClass", documentClassAssociation.getChildClass().getName());
        params.put("associatedIndexes", buildAssociatedIndexesAuditParam(
                documentClassAssociation.getAssociatedIndexes()));
        params.put("displayedIndexes", buildDisplayedIndexesAuditParam(
                documentClassAssociation.getDisplayedChildIndexes()));
        params.put("separator", documentClassAssociation.getSeparator());
        return params;
    }

    /**
     * Records new values alongside old ones: baseClass is taken from the new association only,
     * associatedClass becomes "old;new", and separator becomes "old > new".
     */
    private Map<String, Object> buildUpdateAssociationParams(DocumentClassAssociation associationToUpdate,
                                                             DocumentClassAssociation documentClassAssociation){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("baseClass",documentClassAssociation.getParentClass().getName());
        params.put("associatedClass", associationToUpdate.getChildClass().getName()
                + ";" + documentClassAssociation.getChildClass().getName());
        params.put("associatedIndexes", buildAssociatedIndexesAuditParam(
                documentClassAssociation.getAssociatedIndexes()));
        params.put("oldAssociatedIndexes", buildAssociatedIndexesAuditParam(
                associationToUpdate.getAssociatedIndexes()));
        params.put("displayedIndexes", buildDisplayedIndexesAuditParam(
                documentClassAssociation.getDisplayedChildIndexes()));
        params.put("oldDisplayedIndexes", buildDisplayedIndexesAuditParam(
                associationToUpdate.getDisplayedChildIndexes()));
        // Null separators become empty strings so the combined text never contains "null"; for
        // example, an old null and a new "-" give " > -".
        String separator = documentClassAssociation.getSeparator() != null ?
                documentClassAssociation.getSeparator() : "";
        String oldSeparator = associationToUpdate.getSeparator() != null?
                associationToUpdate.getSeparator() : "";
        params.put("separator", oldSeparator + " > " + separator);

        return params;
    }

    private Map<String, Object> buildDeleteAssociationParams(
            DocumentClassAssociation documentClassAssociation){
        // Guava's ImmutableMap rejects null values, so both entries fall back to "" when no
        // association was found.
        return ImmutableMap.<String, Object>builder()
                .put("baseClass", documentClassAssociation != null
                        ? documentClassAssociation.getParentClass().getName() : "")
                .put("associatedClass", documentClassAssociation != null
                        ? documentClassAssociation.getChildClass().getName() : "")
                .build();
    }

    /**
     * Each pair is written as "parentName,childName" and the pairs are joined with ";", for
     * example "A,B;C,D".
     */
    private String buildAssociatedIndexesAuditParam(List<AssociatedIndexes> associatedIndexes){
        return associatedIndexes.stream().map(
                associatedIndex -> associatedIndex.getParentIndex().getName() + ","
                        + associatedIndex.getChildIndex().getName())
                .collect(Collectors.joining(";"));
    }

    /**
     * Index names are joined with ";" only, for example "X;Y".
     */
    private String buildDisplayedIndexesAuditParam(List<DisplayedIndex> displayedIndexes){
        return displayedIndexes.stream().map(
                displayedIndex -> displayedIndex.getIndex().getName())
                .collect(Collectors.joining(";"));
    }
}
