/*
 * Serves a JSON and file-download API under the "links" path. It covers links, their indexes,
 * their connections to document classes and their protections, and leaves all storage to
 * LinkService. Read endpoints load a whole list from the service, convert it and sort it in memory
 * with DtoComparator, then cut one page with Paginator. Export endpoints build the same sorted
 * list, wrap it in named columns and stream it through ExportService. Write endpoints follow a
 * fixed order: build an AuditBuilder, check full administration rights, confirm the link exists,
 * call the service, then store a success or failure audit record in a request attribute. Filtered
 * exports take two requests: a POST parks the posted list in exportCache under a fresh UUID, and a
 * later export request with that id consumes it.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import static com.valdador.pwfl.audit.builder.AuditBuilder.getInstance;
import static com.valdador.pwfl.audit.util.AuditTypes.*;
import static com.valdador.pwfl.util.DtoComparator.of;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkDto;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkProtection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.UpsertLinkConnectionDto;
import com.valdador.pwfl.archive.exception.LinkAlreadyExistsException;
import com.valdador.pwfl.archive.exception.LinkNotFoundException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.LinkConnectionDto;
import com.valdador.pwfl.web.dto.archive.LinkIndexDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * Spring creates this controller as a singleton, so exportCache is shared by every request; that
 * is why the cache is a concurrent map.
 */
@Controller
@RequestMapping("links")
public class LinkController {

    /**
     * Request attribute name under which each write endpoint here leaves its built audit record,
     * for failure and success alike.
     */
    private static final String AUDIT = "audit";

    @Autowired
    private LinkService linkService;

    @Autowired
    private ExportService exportService;

    // Filtered link lists posted for export, picked up once by the following export request
    private Map<UUID, List<LinkDto>> exportCache = new ConcurrentHashMap<>();

    /**
     * Every request endpoint except getLinksForUser calls this helper before it touches any data.
     */
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Resolves message keys into localized text for exception messages, export titles, column
     * headers and some exported cell values.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Returns one page of the links that the service yields for the current user's name, sorted
     * case-insensitively by orderBy (default id, ascending). No administration check is made here.
     * start and limit are optional and go to Paginator as they stand.
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<LinkDto> getLinksForUser(@RequestParam(required = false) Integer start,
                                                  @RequestParam(required = false) Integer limit,
                                                  @RequestParam(required = false, defaultValue = "id") String orderBy,
                                                  @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
        // Sorting runs before paging, so each page is a slice of the fully sorted list rather than
        // a sorted slice.
        List<LinkDto> links = linkService.getLinks(UserContext.current().getUser().getUserName()).stream()
                .map(LinkDto::fromEntity)
                .sorted(of(LinkDto.class, orderBy, orderDirection).withIgnoreCase(true))
                .collect(Collectors.toList());

        return Paginator.forAll(links).viewPageByOffset(start, limit);
    }

    /**
     * Lists the indexes of one link a page at a time. The default order is indexOrder ascending.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{id}/index")
    @ResponseBody
    public CountedResult<LinkIndexDto> getIndexesForLink(@RequestParam(required = false) Integer start,
                                                         @RequestParam(required = false) Integer limit,
                                                         @RequestParam(required = false, defaultValue = "indexOrder") String orderBy,
                                                         @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection,
                                                         @PathVariable Long id) {

        // The callback is empty because read endpoints keep no audit, so a failed rights check
        // records nothing.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The link is loaded once and then set on every index, so each index carries the same link
        // object when it is mapped to a DTO.
        Link link = linkService.getLink(id);
        List<LinkIndex> links = linkService.getLinkIndicesForLink(id);
        links.forEach(linkIndex -> linkIndex.setLink(link));
        // withSupport maps the sort key "indexTypeName" to the raw getIndexType value, so sorting
        // by that name orders rows by the stored type value.
        List<LinkIndexDto> linksDto = links.stream().map(LinkIndexDto::from)
                .sorted(of(LinkIndexDto.class, orderBy, orderDirection).withIgnoreCase(true).withSupport("indexTypeName",
                        LinkIndexDto::getIndexType))
                .collect(Collectors.toList());
        return Paginator.forAll(linksDto).viewPageByOffset(start, limit);
    }

    /**
     * Adds an index to an existing link and audits it as AUDIT_ADD_LINK_INDEX. The audit params
     * come from the request body before anything else, so even a rights failure is audited with
     * them.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/{id}/index")
    @ResponseBody
    public RestResult addIndexForLink(HttpServletRequest request, @RequestBody LinkIndexDto linkIndexDto,
                                      @PathVariable Long id) {

        // defaultString turns null DTO fields into empty strings, so these audit keys never hold
        // null.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        auditParams.put("indexName", StringUtils.defaultString(linkIndexDto.getIndexName()));
        auditParams.put("indexDescription", StringUtils.defaultString(linkIndexDto.getIndexDescription()));
        auditParams.put("indexType", StringUtils.defaultString(linkIndexDto.getIndexType()));
        auditParams.put("indexValue", StringUtils.defaultString(linkIndexDto.getIndexValues()));
        AuditBuilder auditBuilder = getInstance().type(AUDIT_ADD_LINK_INDEX).params(auditParams);

        // The builder must exist before this check, because the check is handed a callback that
        // builds a failure audit from the request.
        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // For a missing link the code records a failure audit, then throws LinkNotFoundException.
        // handleNotFoundAndAlreadyExistsException turns that into a 400 response carrying the
        // localized message.
        Link link = linkService.get(id);
        if (link == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }

        // The path id, not anything in the body, ties the new index to its link.
        LinkIndex linkIndex = LinkIndexDto.toEntity(linkIndexDto, id);
        // Any exception from the service is recorded as a failure audit and rethrown unchanged, so
        // the exception handlers below still choose the response status.
        try {
            linkService.addLinkIndex(linkIndex);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        // Success is recorded only after the service call has returned normally.
        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);

    }

    /**
     * Updates the name, description, type and values of an existing index in place. The audit
     * shows each old value next to the posted new one.
     */
    @RequestMapping(method = RequestMethod.PATCH, value = "/{id}/index/{indexId}")
    @ResponseBody
    public RestResult updateIndexForLink(HttpServletRequest request, @RequestBody LinkIndexDto linkIndexDto,
                                         @PathVariable Long id, @PathVariable Long indexId) {

        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        // The params map stays mutable because old and new values are added only after both
        // lookups succeed. A failure before that point is audited with linkId alone.
        AuditBuilder auditBuilder = getInstance().type(AUDIT_EDIT_LINK_INDEX).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        Link link = linkService.get(id);
        if (link == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(this.messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }

        // A missing index raises ServiceException rather than LinkNotFoundException. Both end as a
        // 400 response through the handlers below.
        LinkIndex linkIndex = linkService.getLinkIndex(indexId);
        if (linkIndex == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new ServiceException(messageHelper.getMessage("Indeks_zestawu_dokumentow_nie_istnieje"));
        }

        // Each param joins the stored value and the posted value with a separator; a name changing
        // from A to B is recorded as "A > B". No defaultString is applied here, so a null shows as
        // the text "null".
        auditParams.put("indexName", linkIndex.getName() + " > " + linkIndexDto.getIndexName());
        auditParams.put("indexDescription", linkIndex.getDescription() + " > " + linkIndexDto.getIndexDescription());
        auditParams.put("indexType", linkIndex.getType() + ";" + linkIndexDto.getIndexType());
        auditParams.put("indexValue", linkIndex.getValues() + " > " + linkIndexDto.getIndexValues());
        auditBuilder.params(auditParams);


        // The loaded entity is changed field by field. Any field not set here keeps its stored
        // value through the update.
        linkIndex.setName(linkIndexDto.getIndexName());
        linkIndex.setDescription(linkIndexDto.getIndexDescription());
        linkIndex.setType(linkIndexDto.getIndexType());
        linkIndex.setValues(linkIndexDto.getIndexValues());

        try {
            linkService.updateLinkIndex(linkIndex);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }
        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);

    }

    /**
     * Streams a file of one link's indexes with three columns: translated name, description and
     * type name. The request mapping names no HTTP method, so Spring matches this path for any
     * method.
     */
    @RequestMapping(value = "/{id}/index/export/{extension}")
    @ResponseBody
    public void exportLinksIndexes(HttpServletResponse response, @PathVariable Long id, @PathVariable String extension,
                                   @RequestParam(required = false, defaultValue = "indexOrder") String sortBy,
                                   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {


        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // Loading and sorting match getIndexesForLink, so the file follows the same order for the
        // same sortBy and direction.
        Link link = linkService.getLink(id);
        List<LinkIndex> links = linkService.getLinkIndicesForLink(id);
        links.forEach(linkIndex -> linkIndex.setLink(link));
        List<LinkIndexDto> linksDto = links.stream().map(LinkIndexDto::from)
                .sorted(of(LinkIndexDto.class, sortBy, sortDirection).withIgnoreCase(true).withSupport("indexTypeName",
                        LinkIndexDto::getIndexType))
                .collect(Collectors.toList());

        // Each column gets the same sorted list together with its own value extractor.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa_indeksu")).data(linksDto)
                        .by(LinkIndexDto::getTranslatedIndexName).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Opis_indeksu")).data(linksDto)
                        .by(LinkIndexDto::getIndexDescription).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Typ_indeksu")).data(linksDto).by(LinkIndexDto::getIndexTypeName)
                        .build());

        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Indeksy")).columns(columns).build();

        // The path segment is upper-cased before the enum lookup, so its case does not matter. A
        // name that matches no constant makes valueOf throw IllegalArgumentException before any
        // header is set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // Headers are set before the output stream is written, because headers must come before
        // the body. The download is named "export." followed by the enum's extension.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        // ExportService writes the file straight into the response output stream.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Creates a link from its name, description, icon name and icon color, and audits it as
     * AUDIT_ADD_LINK.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public RestResult addLink(HttpServletRequest request, @RequestBody LinkDto link) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkName", StringUtils.defaultString(link.getName()));
        auditParams.put("linkDescr", StringUtils.defaultString(link.getDescription()));
        auditParams.put("icon", StringUtils.defaultString(link.getIconName()));
        auditParams.put("iconColor", StringUtils.defaultString(link.getIconColor()));
        AuditBuilder auditBuilder = getInstance().type(AUDIT_ADD_LINK).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        long linkId;
        try {
            // toEntity copies only those four fields, so any id in the posted body is ignored. The
            // service returns the new id.
            linkId = linkService.addLink(toEntity(link));
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        // The new id joins the audit params only on success, so a failed insert is audited without
        // it.
        auditParams.put("linkId", linkId);
        auditBuilder.params(auditParams);
        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Connects a link index to a document class index for a given document class. Only linkId and
     * documentClassId go into the audit, and the four ids reach the service without any existence
     * check here.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/{linkId}/connections")
    @ResponseBody
    public RestResult addLinkConnection(HttpServletRequest request, @PathVariable Long linkId,
                                        @RequestBody UpsertLinkConnectionDto linkConnection) {
        HashMap<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", linkId);
        auditParams.put("docClassId", linkConnection.getDocumentClassId());
        AuditBuilder auditBuilder = getInstance().type(AUDIT_ADD_LINK_CONNECTION).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            linkService.addLinkConnection(linkId, linkConnection.getLinkIndexId(),
                    linkConnection.getDocumentClassId(), linkConnection.getDocumentClassIndexId());
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Replaces the name, description, icon name and icon color of an existing link, and audits
     * each field as "old;new".
     */
    @RequestMapping(method = RequestMethod.PATCH, value = "{id}")
    @ResponseBody
    public RestResult changeLink(HttpServletRequest request, @RequestBody LinkDto linkDto, @PathVariable Long id) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        AuditBuilder auditBuilder = getInstance().type(AUDIT_UPDATE_LINK).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // The stored link is read before the change so the audit can show its old values next to
        // the new ones.
        Link originalLink = linkService.get(id);
        if (originalLink == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }
        auditParams.put("linkId", id);
        // Renaming X to Y, for example, records linkName as "X;Y".
        auditParams.put("linkName", originalLink.getName() + ";" + linkDto.getName());
        auditParams.put("linkDescr", originalLink.getDescription() + ";" + linkDto.getDescription());
        auditParams.put("icon", originalLink.getIconName() + ";" + linkDto.getIconName());
        auditParams.put("iconColor", originalLink.getIconColor() + ";" + linkDto.getIconColor());
        auditBuilder.params(auditParams);

        // A fresh entity is built from the DTO and given the path id, so any id in the body plays
        // no part. Fields that toEntity does not copy stay unset on this entity.
        Link link = toEntity(linkDto);
        link.setId(id);

        try {
            linkService.changeLink(link);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Deletes a link and audits its name, description, icon and icon color.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "{id}")
    @ResponseBody
    public RestResult deleteLink(HttpServletRequest request, @PathVariable Long id) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        AuditBuilder auditBuilder = getInstance().type(AUDIT_DELETE_LINK).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // The link is loaded first for two reasons: to reject unknown ids and to copy its details
        // into the audit before it is deleted.
        Link link = linkService.getLink(id);
        if (link == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }

        // These values are read from the loaded entity, not the request, so the audit describes
        // what was actually removed.
        auditParams.put("linkName", link.getName());
        auditParams.put("linkDescr", link.getDescription());
        auditParams.put("icon", link.getIconName());
        auditParams.put("iconColor", link.getIconColor());
        auditBuilder.params(auditParams);

        try {
            linkService.deleteLink(id);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Deletes one index of a link. The audit params are fixed at creation in an ImmutableMap
     * because nothing is added to them later.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{linkId}/index/{id}")
    @ResponseBody
    public RestResult deleteLinkIndex(HttpServletRequest request, @PathVariable Long linkId,
                                      @PathVariable Long id) throws SQLException {
        AuditBuilder auditBuilder = getInstance().type(AUDIT_DELETE_LINK_INDEX)
                .params(ImmutableMap.<String, Object>builder()
                        .put("linkId", linkId)
                        .put("indexId", id)
                        .build());

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // Only the link is checked for existence; the index itself is deleted by its own id.
        Link link = linkService.getLink(linkId);
        if (link == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }

        try {
            linkService.deleteLinkIndex(id);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Lists one page of a link's connections. Unlike the link list, start and limit are required
     * here.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{id}/connections")
    @ResponseBody
    public CountedResult<LinkConnectionDto> getConnectionsForLink(@RequestParam Integer start,
                                                                  @RequestParam Integer limit,
                                                                  @RequestParam(required = false, defaultValue = "id") String orderBy,
                                                                  @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection,
                                                                  @PathVariable Long id) {

        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // The extra string arguments go to the service as they stand. Three sort keys use
        // withSupport extractors that read the translated name of the related DTO. When that DTO
        // is null, the extractor yields an empty string in its place.
        List<LinkConnectionDto> connections = linkService.getLinkConnectionsForLink(id, "link", "documentClass",
                "linkIndex", "documentClassIndex").stream()
                .map(LinkConnectionDto::fromEntity)
                .sorted(of(LinkConnectionDto.class, orderBy, orderDirection).withIgnoreCase(true)
                        .withSupport("index", linkConnection -> {
                            return linkConnection.getLinkIndexDto() != null
                                    ? linkConnection.getLinkIndexDto().getTranslatedName()
                                    : "";
                        })
                        .withSupport("documentClassIndex", linkConnection -> {
                            return linkConnection.getDocumentClassIndexDto() != null
                                    ? linkConnection.getDocumentClassIndexDto().getTranslatedName()
                                    : "";
                        })
                        .withSupport("documentClass", linkConnection -> {
                            return linkConnection.getDocumentClassDto() != null
                                    ? linkConnection.getDocumentClassDto().getTranslatedName()
                                    : "";
                        }))
                .collect(Collectors.toList());

        return Paginator.forAll(connections).viewPageByOffset(start, limit);
    }

    /**
     * Deletes a connection by its own id; linkId is used only in the audit.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{linkId}/connections/{id}")
    @ResponseBody
    public RestResult deleteLinkConnection(HttpServletRequest request, @PathVariable Long linkId,
                                           @PathVariable Long id) {
        // The params are immutable because this endpoint adds nothing to them after building the
        // audit.
        AuditBuilder auditBuilder = getInstance().type(AUDIT_DELETE_LINK_CONNECTION)
                .params(ImmutableMap.<String, Object>builder()
                        .put("linkId", linkId)
                        .put("connectionId", id)
                        .build());

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        try {
            linkService.deleteLinkConnection(id);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Streams a link's connections, sorted as in getConnectionsForLink, in three columns.
     */
    @RequestMapping(value = "/{id}/connections/export/{extension}")
    @ResponseBody
    public void exportConnectionsForLink(HttpServletResponse response, @PathVariable String extension,
                                         @RequestParam(required = false, defaultValue = "id") String orderBy,
                                         @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection,
                                         @PathVariable Long id) throws IOException {


        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Loading and sorting match getConnectionsForLink, including the null-to-empty-string sort
        // keys.
        List<LinkConnectionDto> connections = linkService.getLinkConnectionsForLink(id, "link", "documentClass",
                "linkIndex", "documentClassIndex").stream()
                .map(LinkConnectionDto::fromEntity)
                .sorted(of(LinkConnectionDto.class, orderBy, orderDirection).withIgnoreCase(true)
                        .withSupport("index", linkConnection -> {
                            return linkConnection.getLinkIndexDto() != null
                                    ? linkConnection.getLinkIndexDto().getTranslatedName()
                                    : "";
                        })
                        .withSupport("documentClassIndex", linkConnection -> {
                            return linkConnection.getDocumentClassIndexDto() != null
                                    ? linkConnection.getDocumentClassIndexDto().getTranslatedName()
                                    : "";
                        })
                        .withSupport("documentClass", linkConnection -> {
                            return linkConnection.getDocumentClassDto() != null
                                    ? linkConnection.getDocumentClassDto().getTranslatedName()
                                    : "";
                        }))
                .collect(Collectors.toList());

        // The column extractors repeat the sort-key extractors, so a connection with no related
        // index or class exports an empty cell instead of failing on null.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa_indeksu")).data(connections)
                        .by(linkConnection -> linkConnection.getLinkIndexDto() != null
                                ? linkConnection.getLinkIndexDto().getTranslatedName()
                                : "")
                        .build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Indeks")).data(connections)
                        .by(linkConnection -> linkConnection.getDocumentClassIndexDto() != null
                                ? linkConnection.getDocumentClassIndexDto().getTranslatedName()
                                : "")
                        .build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Klasa_dokumentow")).data(connections)
                        .by(linkConnection -> linkConnection.getDocumentClassDto() != null
                                ? linkConnection.getDocumentClassDto().getTranslatedName()
                                : "")
                        .build());

        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Powiazania")).columns(columns).build();

        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Passes only the index id to the service, which performs the move. No audit is recorded and
     * no body is returned.
     */
    @RequestMapping(value = "/{linkId}/index/{linkIndexId}/moveUp")
    @ResponseBody
    public void moveUpDocumentLinkIndex(@PathVariable Long linkId, @PathVariable Long linkIndexId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        linkService.moveUpDocumentLinkIndex(linkIndexId);
    }

    /**
     * Exports the link list in one of two ways. With an id, it takes the list parked by
     * exportFilteredLinks; without one, it rebuilds the current user's list as getLinksForUser
     * does.
     */
    @RequestMapping("/export/{extension}")
    @ResponseBody
    public void exportLinks(HttpServletResponse response, @PathVariable String extension,
                            @RequestParam(required = false, defaultValue = "id") String sortBy,
                            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                            @RequestParam(required = false) UUID id) throws IOException {

        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        List<LinkDto> links;
        // The cached entry is removed right after it is read, so each parked list serves a single
        // export. In this branch sortBy and sortDirection are not used, and the parked order is
        // kept.
        if (id != null) {
            links = exportCache.get(id);
            exportCache.remove(id);
        } else {
            // This branch matches getLinksForUser: same service call with the current user's name,
            // same case-insensitive sort.
            links = linkService.getLinks(UserContext.current().getUser().getUserName()).stream()
                    .map(LinkDto::fromEntity)
                    .sorted(of(LinkDto.class, sortBy, sortDirection).withIgnoreCase(true))
                    .collect(Collectors.toList());
        }

        // The columns hold translated names and descriptions, so whichever branch filled the list,
        // the file shows the same two fields.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa_zestawu_dokumentow")).data(links)
                        .by(LinkDto::getTranslatedName).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Opis_zestawu_dokumentow")).data(links)
                        .by(LinkDto::getTranslatedDescription).build());

        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Zestawy_dokumentow")).columns(columns).build();

        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Lists one page of a link's protections, ordered by userName ascending by default. start and
     * limit are required.
     */
    @RequestMapping(value = "{id}/protections", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<LinkProtection> getLinkProtections(@PathVariable Long id,
                                                            @RequestParam Integer start,
                                                            @RequestParam Integer limit,
                                                            @RequestParam(required = false, defaultValue = "userName") String sortBy,
                                                            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {

        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // Protections come back as entities and are sorted directly, with no DTO conversion.
        List<LinkProtection> linkProtections = linkService.getLinkProtections(id).stream()
                .sorted(of(LinkProtection.class, sortBy, sortDirection).withIgnoreCase(true))
                .collect(Collectors.toList());

        return Paginator.forAll(linkProtections).viewPageByOffset(start, limit);
    }

    /**
     * Grants a user or group a right level on an existing link and audits the grant.
     */
    @RequestMapping(value = "{id}/protections", method = RequestMethod.POST)
    @ResponseBody
    public RestResult addLinkProtection(HttpServletRequest request, @PathVariable Long id,
                                        @RequestBody LinkProtection protection) {

        HashMap<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        auditParams.put("userName", protection.getUserName());
        // getIsGroup is dereferenced while the audit params are built, before the rights check
        // runs, so the posted protection must have isGroup set.
        auditParams.put("isGroup", protection.getIsGroup().toString());
        auditParams.put("rightLevel", protection.getRightLevel());
        AuditBuilder auditBuilder = getInstance().type(AUDIT_ADD_LINK_PROTECTION).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        // The link's existence is checked before the service call, so a missing link becomes
        // LinkNotFoundException and a 400 response.
        if (linkService.get(id) == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }
        try {
            linkService.addLinkProtection(id, protection);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Removes the protection identified by username and isGroup from a link; both are required
     * request params. The username is audited under the key "userId".
     */
    @RequestMapping(value = "{id}/protections", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteLinkProtection(HttpServletRequest request, @PathVariable Long id,
                                           @RequestParam String username,
                                           @RequestParam Boolean isGroup) {
        HashMap<String, Object> auditParams = new HashMap<>();
        auditParams.put("linkId", id);
        auditParams.put("userId", username);
        auditParams.put("isGroup", isGroup.toString());
        AuditBuilder auditBuilder = getInstance().type(AUDIT_DELETE_LINK_PROTECTION).params(auditParams);

        authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));

        if (linkService.get(id) == null) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }

        try {
            linkService.deleteLinkProtection(id, username, isGroup);
        } catch (Exception e) {
            request.setAttribute(AUDIT, auditBuilder.buildFailure());
            throw e;
        }

        request.setAttribute(AUDIT, auditBuilder.buildSuccess());
        return new RestResult(true);

    }

    /**
     * Streams a link's protections in three columns: user or group name, group flag and right
     * level.
     */
    @RequestMapping(value = "{id}/protections/export/{extension}")
    @ResponseBody
    public void exportLinkProtections(@PathVariable Long id, HttpServletResponse response,
                                      @PathVariable String extension,
                                      @RequestParam(required = false, defaultValue = "userName") String sortBy,
                                      @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {

        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // Loading and sorting match getLinkProtections.
        List<LinkProtection> linkProtections = linkService.getLinkProtections(id).stream()
                .sorted(of(LinkProtection.class, sortBy, sortDirection).withIgnoreCase(true))
                .collect(Collectors.toList());

        // The group flag becomes the text "true" or "false" through String.valueOf and is then
        // used as a message key. The right level is capitalized first, so "xyz" becomes "Xyz",
        // before its lookup.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa_uzytkownika_grupy")).data(linkProtections)
                        .by(LinkProtection::getUserName).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Grupa")).data(linkProtections)
                        .by(linkProtection -> messageHelper.getMessage(String.valueOf(linkProtection.getIsGroup()))).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Poziom_uprawnienia")).data(linkProtections)
                        .by(linkProtection -> messageHelper.getMessage(StringUtils.capitalize(linkProtection.getRightLevel()))).build()
        );

        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Uprawnienia")).columns(columns).build();

        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * First half of a filtered export. It parks the posted link list in exportCache under a new
     * UUID and returns a URI pointing back at this request URI with that id as a query parameter.
     * The export handler for the same path then streams exactly these rows when it receives the
     * id.
     */
    @RequestMapping(value = "/export/{extension}", method = RequestMethod.POST)
    @ResponseBody
    public URI exportFilteredLinks(HttpServletRequest request, @RequestBody List<LinkDto> links,
                                   @PathVariable String extension)
            throws URISyntaxException {

        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        // A new UUID is drawn until it is not already a key, so a new list never overwrites one
        // that is still waiting.
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportCache.containsKey(id));

        exportCache.put(id, links);

        // The id is appended with "&" when the URI already has a query and with "?" otherwise. A
        // request URI P with no query, for example, becomes P?id= followed by the UUID.
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }

        return redirectUri;
    }

    /**
     * Copies only the name, description, icon name and icon color into a new Link. The id and all
     * other fields keep their defaults, so callers that update must set the id themselves.
     */
    private static Link toEntity(LinkDto dto) {
        Link link = new Link();
        link.setName(dto.getName());
        link.setDescription(dto.getDescription());
        link.setIconName(dto.getIconName());
        link.setIconColor(dto.getIconColor());

        return link;
    }

    /**
     * Turns link-not-found and link-already-exists errors from this controller into a 400 response
     * whose body is a failed RestResult carrying the exception message.
     */
    @ExceptionHandler({LinkAlreadyExistsException.class, LinkNotFoundException.class})
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleNotFoundAndAlreadyExistsException(Exception e) {
        return new RestResult(false, e.getMessage());

    }

    /**
     * Maps ServiceException, such as the missing-index case in updateIndexForLink, to a 400
     * response carrying its message.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleServiceException(Exception e) {
        return new RestResult(false, e.getMessage());

    }

    /**
     * Answers NoRightsException with 403 and a fixed localized message rather than the exception's
     * own text.
     */
    @ExceptionHandler(NoRightsException.class)
    @ResponseStatus(value = HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNoRightsException(NotFullRightsException e) {
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
