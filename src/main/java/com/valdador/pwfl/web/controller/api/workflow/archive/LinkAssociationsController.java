/*
 * Serves the REST endpoints under links/{id}/associations that read, export, add, replace and
 * delete the connections between one link and document classes. Every endpoint first calls
 * AuthorizationHelper.assertFullAdministrationRights; read endpoints pass a no-op callback, while
 * changing ones pass a callback that builds a failure audit. Listing and export share
 * getLinkAssociationDtos, which loads all connections of the link, groups them into one
 * LinkAssociationDto per document class and sorts them in memory. Changing endpoints record an
 * AuditBuilder success after the LinkService call returns, or a failure before rethrowing what it
 * threw. ServiceException becomes a 400 response through handleServiceException.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.UpsertLinkConnectionDto;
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
import com.valdador.pwfl.web.dto.archive.AssociatedIndexesDto;
import com.valdador.pwfl.web.dto.archive.LinkAssociationDto;
import com.valdador.pwfl.web.dto.archive.LinkConnectionDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
@RequestMapping("links/{id}/associations")
public class LinkAssociationsController {

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private LinkService linkService;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private ExportService exportService;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<LinkAssociationDto> getAssociationsForLink(
            @RequestParam(required = false, defaultValue = "0") Integer start,
            @RequestParam(required = false, defaultValue = "20") Integer limit,
            @RequestParam(required = false, defaultValue = "documentClassTranslatedName") String orderBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection,
            @PathVariable Long id) {
        // The empty lambda means this check adds no audit record of its own for a read.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // Grouping and sorting cover all of the link's connections, and only then does Paginator
        // cut the page, so start and limit apply to grouped rows, not to raw connections.
        List<LinkAssociationDto> associations = getLinkAssociationDtos(orderBy, orderDirection, id);

        // With the defaults start 0 and limit 20, the first 20 grouped associations are returned
        // along with their total count.
        return Paginator.forAll(associations)
                .viewPageByOffset(start, limit);
    }

    @RequestMapping(method = RequestMethod.GET, value = "{documentClassId}")
    @ResponseBody
    public List<LinkConnectionDto> getAssociationsBetweenLinkAndDocumentClass(
            @PathVariable Long id,
            @PathVariable Long documentClassId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        return linkService.getConnectionsBetweenLinkAndDocumentClass(id, documentClassId, "link", "documentClass", "linkIndex", "documentClassIndex")
                .stream()
                .map(LinkConnectionDto::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Connections of classes 5, 5 and 7 give two DTOs, one built from the two class-5 connections
     * and one from the class-7 connection; groupingBy never yields an empty list, so list.get(0)
     * always has an element to supply the link and document class.
     */
    private List<LinkAssociationDto> getLinkAssociationDtos(String orderBy, SortDirection orderDirection, Long id) {
        return linkService.getLinkConnectionsForLink(id, "link", "documentClass", "linkIndex", "documentClassIndex")
                .stream()
                .collect(Collectors.groupingBy(
                        link -> link.getDocumentClass().getId(),
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> LinkAssociationDto.from(list, list.get(0).getLink(), list.get(0).getDocumentClass())
                        )
                ))
                .values()
                .stream()
                .sorted(DtoComparator.of(LinkAssociationDto.class, orderBy, orderDirection))
                .collect(Collectors.toList());
    }

    /**
     * No method is set on this mapping, so Spring routes every HTTP method for this path here.
     */
    @RequestMapping("export/{extension}")
    @ResponseBody
    public void exportDocumentClassAssociations(HttpServletResponse response,
                                                @PathVariable Long id,
                                                @RequestParam(required = false, defaultValue = "documentClassTranslatedName") String orderBy,
                                                @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection,
                                                @PathVariable String extension) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // Uses the same grouping and sorting as the list endpoint, but without paging, so every
        // association of the link is exported.
        List<LinkAssociationDto> linkAssociations = getLinkAssociationDtos(orderBy, orderDirection, id);

        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Powiazana_klasa"))
                        .data(linkAssociations)
                        .by(LinkAssociationDto::getDocumentClassTranslatedName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Powiazane_indeksy"))
                        .data(linkAssociations)
                        .by(linkAssociationDto -> getFormattedAssociatedIndexes(linkAssociationDto.getAssociatedIndexes(), extension))
                        .build()
        );

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Powiazania"))
                .columns(columns)
                .build();

        // The segment is upper-cased before lookup; a value with no matching constant makes
        // valueOf throw IllegalArgumentException, which the ServiceException handler here does not
        // catch.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());

    }


    @RequestMapping(method = RequestMethod.DELETE, value = "{documentClassId}")
    @ResponseBody
    public RestResult deleteLinkAssociation(HttpServletRequest request,
                                           @PathVariable Long id,
                                           @PathVariable Long documentClassId) {
        // The map is mutable because the removed connection ids are added to it after the service
        // call.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_LINK_CONNECTION)
                .params(auditParams);

        // Passing a lambda that builds a failure audit gives the rights check a way to record a
        // denied delete under this audit type.
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        try {
            List<Long> associationIds = linkService.deleteLinkAssociationsForDocumentClass(id, documentClassId);
            // Ids [3, 8] are stored as "3,8"; an empty list gives "".
            auditParams.put("connectionId", associationIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            auditBuilder.params(auditParams);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block can throw only unchecked exceptions.
            throw e;
        }
        // Runs only when the delete returned normally, so success and failure are never both
        // recorded for one request.
        auditBuilder.buildSuccess(request);

        return new RestResult(true);
    }

    @RequestMapping(method = RequestMethod.POST, value = "{documentClassId}")
    @ResponseBody
    public RestResult addLinkAssociation(HttpServletRequest request,
                                           @PathVariable Long id,
                                           @PathVariable Long documentClassId,
                                           @RequestBody List<UpsertLinkConnectionDto> associations) {
        HashMap<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        auditParams.put("docClassId", documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_LINK_CONNECTION)
                .params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            linkService.addLinkAssociations(id, documentClassId, associations);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);

        return new RestResult(true);
    }

    @RequestMapping(method = RequestMethod.PUT, value = "{documentClassId}")
    @ResponseBody
    public RestResult updateLinkAssociation(HttpServletRequest request,
                                         @PathVariable Long id,
                                         @PathVariable Long documentClassId,
                                         @RequestBody List<UpsertLinkConnectionDto> associations) {
        HashMap<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        auditParams.put("docClassId", documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EDIT_LINK_CONNECTION)
                .params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
        try {
            linkService.updateLinkAssociations(id, documentClassId, associations);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);

        return new RestResult(true);
    }

    /**
     * Formats each index pair as "parent -> child" and joins them: [(A, B), (C, D)] gives "A ->
     * B;C -> D", or "A -> B;\nC -> D" for pdf; an empty list gives "".
     */
    private String getFormattedAssociatedIndexes(List<AssociatedIndexesDto> associatedIndexes, String fileExtension) {
        String pattern = "%s -> %s";
        String delimiter = ";";
        if (fileExtension.equalsIgnoreCase("pdf"))
            delimiter = ";\n";

        return associatedIndexes.stream()
                .map(index -> String.format(pattern, index.getParentIndexName(), index.getChildIndexName()))
                .collect(Collectors.joining(delimiter));
    }

    /**
     * Catches ServiceException from any handler method of this controller and answers 400 with
     * this package's RestResult holding its message.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleServiceException(ServiceException e) {
        return new RestResult(false, e.getMessage());
    }
}
