/*
 * Spring MVC controller under "documents" that serves document classes as JSON. It lists the
 * classes visible to the logged user, either copied with translated name and description or mapped
 * to DTOs that are sorted and paged, and it looks up single classes and lists two enums. Create,
 * update, delete and reorder first run an administration-rights check, and the first three then
 * leave an audit entry on the request under "audit". Export takes two requests: a POST stores a
 * client-supplied list in exportCache under a fresh UUID and returns the request URI with that id,
 * then a GET with the id takes the list out and streams it as a file. The handlers at the end turn
 * IllegalArgumentException and ServiceException into 400 and NotFullRightsException into 401.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.valdador.cuf.archive.exception.DocumentClassNotFound;
import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.archive.ExpirationType;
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
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.CipherAlgorithmDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassDto;
import com.valdador.pwfl.web.dto.archive.ExpirationTypeDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DocumentClassMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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
@RequestMapping("documents")
public class DocumentClassController {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassController.class);

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private DocumentClassMapper documentClassMapper;

    @Autowired
    private ExportService exportService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private MessageHelperBean messageHelper;

    // Filtered lists posted for export, kept until fetched once by their id
    private Map<UUID, List<ReadDocumentClassDto>> exportCache = new ConcurrentHashMap<>();

    /**
     * Returns every class the user may see for rightType (ALL when the parameter is absent), each
     * copied into a TranslatedDocumentClass so the JSON carries nameTranslated and
     * descriptionTranslated next to the copied properties. Each class costs two translation
     * lookups, so 10 classes mean 20 service calls.
     */
    @ResponseBody
    @RequestMapping("classes")
    public List<DocumentClass> getDocumentClasses(
            @RequestParam(required = false, defaultValue = "ALL") DocumentUploadSource rightType) {
        List<DocumentClass> docClasses = documentClassService
                .getDocumentClassesForUser(SessionUtils.getLoggedUserName(), rightType);
        List<DocumentClass> translatedDocClasses = docClasses.stream()
                .map(documentClass -> {
                    // A subclass instance is needed because the list stays typed as DocumentClass
                    // while still holding the two extra translated fields.
                    TranslatedDocumentClass translatedDocumentClass = new TranslatedDocumentClass();
                    // Copies the matching bean properties from the loaded class; the two
                    // translated fields do not exist on DocumentClass, so they stay null until set
                    // below.
                    BeanUtils.copyProperties(documentClass, translatedDocumentClass);
                    final String translatedName = this.documentClassService
                            .getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME);
                    translatedDocumentClass.setNameTranslated(translatedName);
                    final String translatedDescription = this.documentClassService
                            .getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION);
                    translatedDocumentClass.setDescriptionTranslated(translatedDescription);
                    return translatedDocumentClass;
                })
                .collect(Collectors.toList());
        return translatedDocClasses;

    }

    @RequestMapping("classes/all")
    @ResponseBody
    public CountedResult<ReadDocumentClassDto> getAllDocumentClasses(
            @RequestParam(required = false, defaultValue = "false") boolean withAddingRight,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false, defaultValue = "orderId") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // The boolean overload of getDocumentClassesForUser is used here; sorting runs on the
        // mapped DTOs by the property named in sortBy, ignoring case, before any paging.
        List<ReadDocumentClassDto> documentClasses = documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName(), withAddingRight)
                .stream()
                .map(documentClassMapper::toReadDocumentClassDto)
                .sorted(DtoComparator.of(ReadDocumentClassDto.class, sortBy, sortDirection)
                        .withIgnoreCase(true))
                .collect(Collectors.toList());
        // Paging runs after sorting, so a page is a slice of the fully sorted list; start and
        // limit are passed on as received, including null when omitted.
        return Paginator.forAll(documentClasses)
                .viewPageByOffset(start, limit);
    }

    @RequestMapping("classes/export/{extension}")
    @ResponseBody
    public void exportDocumentClasses(HttpServletResponse response, @PathVariable String extension,
            @RequestParam(required = false, defaultValue = "orderId") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
            @RequestParam(required = false) UUID id) throws IOException {
        List<ReadDocumentClassDto> documentClasses;
        // With an id the list comes from an earlier POST and keeps its posted order, so sortBy and
        // sortDirection only apply in the else branch.
        if (id != null) {
            // Reading and then removing makes the id single use: a second GET with the same id
            // finds no entry in the cache.
            documentClasses = exportCache.get(id);
            exportCache.remove(id);
        } else {
            // Without an id the list is built as in the list endpoint with withAddingRight false,
            // so the file holds all classes visible to the user, unpaged.
            documentClasses = documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName(), false)
                    .stream()
                    .map(documentClassMapper::toReadDocumentClassDto)
                    .sorted(DtoComparator.of(ReadDocumentClassDto.class, sortBy, sortDirection).withIgnoreCase(true))
                    .collect(Collectors.toList());
        }
        // Each column gets the whole list plus a getter for its cell, so both columns have the
        // same row order, taken from documentClasses.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa_klasy"))
                .data(documentClasses).by(ReadDocumentClassDto::getTranslatedName).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Opis_klasy")).data(documentClasses)
                .by(ReadDocumentClassDto::getTranslatedDescription).build());
        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Klasy_dokumentow"))
                .columns(columns).build();
        // The path segment is upper-cased and matched to an enum constant name, so "pdf" needs a
        // constant PDF; an unknown name makes valueOf throw IllegalArgumentException, which
        // handleBadRequests turns into a 400.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        // The headers must be set before the output stream is written; the attachment disposition
        // makes a browser save the body, named from the enum's extension rather than the raw path
        // text.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * First step of a filtered export: the client posts the rows it currently shows and receives a
     * URI to GET, which lands in exportDocumentClasses with the id parameter.
     */
    @RequestMapping(value = "classes/export/{extension}", method = RequestMethod.POST)
    @ResponseBody
    public URI exportFilteredDocumentClasses(HttpServletRequest request, @RequestBody List<ReadDocumentClassDto> documentClasses,
            @PathVariable String extension) throws URISyntaxException {
        UUID id;
        // Draws new UUIDs until one is not already a key, so a stored list is never overwritten by
        // a second export.
        do {
            id = UUID.randomUUID();
        } while (exportCache.containsKey(id));
        exportCache.put(id, documentClasses);
        // Builds the answer from the request path, e.g. "/ctx/documents/classes/export/pdf"
        // becomes "/ctx/documents/classes/export/pdf?id=<uuid>", the same path the GET mapping
        // serves.
        URI redirectUri = URI.create(request.getRequestURI());
        // If the URI already has a query, the id is appended with "&" instead of "?" so the
        // existing parameters stay valid.
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    @RequestMapping("classes/{documentClassId}")
    @ResponseBody
    public DocumentClassDto getDocumentClass(@PathVariable Long documentClassId)
            throws DocumentClassNotFound {
        // The string array names the associations, directory and its device, that the service is
        // asked to include with the class so the mapper can read them.
        DocumentClass documentClass = documentClassService.get(documentClassId, new String[]{"directory",
                "directory.device"});
        // A missing class becomes an IllegalArgumentException with a localized message carrying
        // the id, which the handler below answers with 400.
        if (documentClass == null) {
            throw new IllegalArgumentException(
                    messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", new Object[]{documentClassId}));
        }

        return documentClassMapper.toDocumentClassDto(documentClass);
    }

    @RequestMapping("classes/{documentClassId}/moveUp")
    @ResponseBody
    public void moveUpDocumentClass(@PathVariable Long documentClassId) {
        // The callback given to the helper logs and throws NotFullRightsException; the check comes
        // before the service call so a caller without full rights changes nothing and receives
        // 401.
        this.authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można zmienić klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_zmienic_klase_dokumentow"));
        });
        documentClassService.moveUpDocumentClass(documentClassId);
    }

    @RequestMapping("expirationTypes")
    @ResponseBody
    public List<ExpirationTypeDto> getExpirationTypes() {
        // Lists every ExpirationType constant in declaration order, each converted to its DTO.
        return Arrays.asList(ExpirationType.values()).stream()
                .map(ExpirationTypeDto::from)
                .collect(Collectors.toList());
    }

    @RequestMapping("cipherAlgorithms")
    @ResponseBody
    public List<CipherAlgorithmDto> getCipherAlgorithms() {
        // Lists every CipherAlgorithm constant in declaration order, each converted to its DTO.
        return Arrays.asList(CipherAlgorithm.values()).stream()
                .map(CipherAlgorithmDto::from)
                .collect(Collectors.toList());
    }

    @RequestMapping(value = "classes", method = RequestMethod.POST)
    @ResponseBody
    public RestResult createDocumentClass(HttpServletRequest request,
            @RequestBody CreateDocumentClassDto createDocumentClassDto) {
        // Same rights check as the other write endpoints; it must pass before the entity is built
        // or stored.
        this.authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można dodać klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_dodac_klase_dokumentow"));
        });
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DOCCLASS);
        DocumentClass documentClass = documentClassMapper.toEntity(createDocumentClassDto);
        this.documentClassService.createDocumentClass(documentClass);
        // The new id is read back by looking the class up by its name after the create, so the
        // audit record carries the id of the stored class.
        auditBuilder
                .params(this.createAddDocClassAuditParams(
                        createDocumentClassDto,
                        this.documentClassService.getDocumentClass(documentClass.getName(), new String[0]).getId()));
        // The audit is only built after the create returned; a failing create throws first and
        // leaves no success entry on the request.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "classes/{documentClassId}", method = RequestMethod.PATCH)
    @ResponseBody
    public void updateDocumentClass(HttpServletRequest request,
            @PathVariable Long documentClassId,
            @RequestBody UpdateDocumentClassDto updateDocumentClassDto) {
        this.authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można zmienić klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_zmienic_klase_dokumentow"));
        });
        // The current state is loaded before the update because the audit records old and new
        // values; loading it afterwards would show the new values on both sides.
        DocumentClass documentClassToUpdate = documentClassService.get(documentClassId, new String[]{
                "directory",});
        // The mapper builds the changed entity from the DTO and the path id, and that entity, not
        // documentClassToUpdate, is passed to the service.
        documentClassService.updateDocumentClass(documentClassMapper.toEntity(updateDocumentClassDto, documentClassId));
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DOCCLASS);
        auditBuilder
                .params(createUpdateDocClassAuditParams(documentClassToUpdate,
                        updateDocumentClassDto));
        request.setAttribute("audit", auditBuilder.buildSuccess());
    }

    @RequestMapping(value = "classes/{documentClassId}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDocumentClass(HttpServletRequest request,
            @PathVariable Long documentClassId) {
        this.authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można usunąć klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_usunac_klase_dokumentow"));
        });
        // Deletion runs before the audit is built, so the "audit" attribute is only set once the
        // service call has returned; the audit holds just the id.
        documentClassService.deleteDocumentClass(documentClassId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_DOCCLASS);
        auditBuilder
                .params(ImmutableMap.of("docClassId", documentClassId));
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @ResponseBody
    @RequestMapping("classes/haveFiles")
    public boolean doDocumentClassesHaveFiles(@RequestParam List<String> documentClassesIds) {
        for (String id : documentClassesIds) {
            // Ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException here.
            DocumentClass documentClass = documentClassService.get(Long.valueOf(id));
            // A class with a blank index path has no index directory to look at and is skipped.
            if (StringUtils.isBlank(documentClass.getIndexPath())) {
                continue;
            }
            File documentClassIndexDirectory = new File(documentClass.getIndexPath());
            // Stops at the first class whose directory exists and lists at least one entry, e.g.
            // ids "3","7" with class 3 blank and class 7 holding two files returns true.
            if (documentClassIndexDirectory.exists() && documentClassIndexDirectory.listFiles().length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the create request into audit parameters; ImmutableMap accepts no null values,
     * which is why the optional fields computed here fall back to empty strings or "on".
     */
    private Map<String, Object> createAddDocClassAuditParams(CreateDocumentClassDto createDocumentClassDto,
            Long docClassId) {
        String dayCountExpiration = "";
        String endDayExpiration = "";
        String periodExpiration = "";
        ExpirationType expirationType = createDocumentClassDto.getExpirationType();
        // A missing, zero or negative key length is written as an empty string rather than a
        // number.
        String keyLength = (createDocumentClassDto.getKeyLength() != null && createDocumentClassDto.getKeyLength() > 0)
                ? createDocumentClassDto.getKeyLength().toString()
                : "";
        // A type without an expiration value counts as no expiration, so expireDocumentType
        // becomes "on" and all three expiration fields stay empty.
        if (createDocumentClassDto.getExpiration() == null) {
            expirationType = null;
        }
        // Only the field matching the type gets the value, e.g. END_DAY with expiration "30" gives
        // docclassExpiretion2 "30" and the other two empty.
        if (expirationType != null) {
            dayCountExpiration = expirationType.equals(ExpirationType.DAY_COUNT)
                    ? createDocumentClassDto.getExpiration()
                    : "";
            endDayExpiration = expirationType.equals(ExpirationType.END_DAY)
                    ? createDocumentClassDto.getExpiration()
                    : "";
            periodExpiration = expirationType.equals(ExpirationType.PERIOD)
                    ? createDocumentClassDto.getExpiration()
                    : "";
        }
        return ImmutableMap.<String, Object>builder()
                .put("docClassId", docClassId)
                .put("docclassName", StringUtils.defaultString(createDocumentClassDto.getName()))
                .put("docclassDescr", StringUtils.defaultString(createDocumentClassDto.getDescription()))
                .put("maxFileSize",
                        Objects.nonNull(createDocumentClassDto.getMaxFileSizeMb()) ? createDocumentClassDto.getMaxFileSizeMb()
                                : "")
                .put("expireDocumentType", Objects.nonNull(expirationType) ? expirationType : "on")
                .put("docclassExpiretion", dayCountExpiration).put("docclassExpiretion2", endDayExpiration)
                .put("docclassExpiretion3", periodExpiration)
                .put("directoryName", createDocumentClassDto.getDirectoryId())
                .put("docclassComperssing", createDocumentClassDto.isCompressing())
                .put("docclassEncoding", createDocumentClassDto.isEncoding())
                .put("cipherAlgorithm",
                        Objects.nonNull(createDocumentClassDto.getCipherAlgorithm())
                                ? createDocumentClassDto.getCipherAlgorithm().name()
                                : "")
                .put("keyLenght", keyLength)
                .put("docclassIndexing", createDocumentClassDto.isIndexing())
                .put("icon", createDocumentClassDto.getIconName())
                .put("iconColor", createDocumentClassDto.getIconColor()).build();
    }

    /**
     * Builds update audit parameters as old/new pairs joined by " > " or ";", e.g. a name change
     * from "A" to "B" gives docclassName "A;B".
     */
    private Map<String, Object> createUpdateDocClassAuditParams(DocumentClass oldDocumentClass,
            UpdateDocumentClassDto updateDocumentClassDto) {

        // The stored expiration type is compared with each enum's getValue(), not with the enum
        // itself, so the old expiration lands in the one matching field.
        final String oldDayCountExpiration = oldDocumentClass.getExpirationType()
                .equals(ExpirationType.DAY_COUNT.getValue())
                        ? oldDocumentClass.getExpiration()
                        : "";
        final String oldEndDayExpiration = oldDocumentClass.getExpirationType()
                .equals(ExpirationType.END_DAY.getValue())
                        ? oldDocumentClass.getExpiration()
                        : "";
        final String oldPeriodExpiration = oldDocumentClass.getExpirationType()
                .equals(ExpirationType.PERIOD.getValue())
                        ? oldDocumentClass.getExpiration()
                        : "";

        ExpirationType expirationType = updateDocumentClassDto.getExpirationType();
        String dayCountExpiration = "";
        String endDayExpiration = "";
        String periodExpiration = "";

        // As in the create case, a type sent without an expiration value is treated as no type,
        // which shows as "on" in expireDocumentType.
        if (updateDocumentClassDto.getExpiration() == null) {
            expirationType = null;
        }
        if (expirationType != null) {
            dayCountExpiration = expirationType.equals(ExpirationType.DAY_COUNT) ? updateDocumentClassDto.getExpiration()
                    : "";
            endDayExpiration = expirationType.equals(ExpirationType.END_DAY) ? updateDocumentClassDto.getExpiration()
                    : "";
            periodExpiration = expirationType.equals(ExpirationType.PERIOD) ? updateDocumentClassDto.getExpiration()
                    : "";
        }

        // The stored size is divided by 1024 with integer division so it can stand next to the
        // DTO's getMaxFileSizeMb value, e.g. 5120 becomes 5 and 5000 becomes 4.
        Long oldMaxFileSize = Objects.nonNull(oldDocumentClass.getMaxFileSize())
                ? oldDocumentClass.getMaxFileSize() / 1024
                : null;

        // The old cipher name is shown only if encoding was switched on; otherwise the old side is
        // empty.
        String oldCipherAlgorithm = (oldDocumentClass.getCipherAlgorithm() != null && oldDocumentClass.isEncoding())
                ? oldDocumentClass.getCipherAlgorithm()
                : "";

        String cipherAlgorithm = Objects.nonNull(updateDocumentClassDto.getCipherAlgorithm())
                ? updateDocumentClassDto.getCipherAlgorithm().name()
                : "";

        // A key length of 0 is written as an empty string on both the old and the new side.
        String oldKeyLength = !(oldDocumentClass.getKeyLength().equals(0L))
                ? oldDocumentClass.getKeyLength().toString()
                : "";
        String keyLength = !(updateDocumentClassDto.getKeyLength().equals(0L))
                ? updateDocumentClassDto.getKeyLength().toString()
                : "";
        // Keys keep the names used in the add audit, so both audit types share parameter names
        // such as docclassExpiretion and keyLenght.
        return ImmutableMap.<String, Object>builder()
                .put("docclassId", oldDocumentClass.getId())
                .put("docclassName", oldDocumentClass.getName() + ";"
                        + StringUtils.defaultString(updateDocumentClassDto.getName()))
                .put("docclassDescr", Objects.toString(oldDocumentClass.getDescription(), "") + ";"
                        + StringUtils.defaultString(updateDocumentClassDto.getDescription()))
                .put("maxFileSize", Objects.toString(oldMaxFileSize, "") + " > "
                        + Objects.toString(updateDocumentClassDto.getMaxFileSizeMb(), ""))
                .put("expireDocumentType", oldDocumentClass.getExpirationType() + ";"
                        + Objects.toString(expirationType, "on"))
                .put("docclassExpiretion", oldDayCountExpiration + " > " + dayCountExpiration)
                .put("docclassExpiretion2", oldEndDayExpiration + " > " + endDayExpiration)
                .put("docclassExpiretion3", oldPeriodExpiration + " > " + periodExpiration)
                .put("directoryName",
                        oldDocumentClass.getDirectory().getId() + " > " + updateDocumentClassDto.getDirectoryId())
                .put("docclassComperssing",
                        oldDocumentClass.isCompressing() + ";" + updateDocumentClassDto.isCompressing())
                .put("docclassEncoding", oldDocumentClass.isEncoding() + ";" + updateDocumentClassDto.isEncoding())
                .put("cipherAlgorithm", oldCipherAlgorithm + " > " + cipherAlgorithm)
                .put("keyLenght", oldKeyLength + " > " + keyLength)
                .put("docclassIndexing", oldDocumentClass.isIndexing() + ";" + updateDocumentClassDto.isIndexing())
                .put("logicalConnection",
                        oldDocumentClass.getLogicalConnection() + " > " + updateDocumentClassDto.getLogicalConnection())
                .put("icon", oldDocumentClass.getIconName() + ";" + updateDocumentClassDto.getIconName())
                .put("iconColor", oldDocumentClass.getIconColor() + ";" + updateDocumentClassDto.getIconColor())
                .build();
    }

    /**
     * Answers IllegalArgumentException and ServiceException from this controller with 400 and a
     * failed RestResult carrying the exception message, after logging the stack trace.
     */
    @ExceptionHandler({IllegalArgumentException.class, ServiceException.class})
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequests(Exception e) {
        log.error("", e);
        return new RestResult(false, e.getMessage());
    }

    /**
     * Answers NotFullRightsException with 401 and the exception message; nothing is logged here,
     * as the rights callbacks already log.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public RestResult handleUnauthorizedRequests(NotFullRightsException e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * Carries the two translated texts for getDocumentClasses; the inherited properties are filled
     * by BeanUtils.copyProperties, and the getters below add nameTranslated and
     * descriptionTranslated to the serialized output.
     */
    private class TranslatedDocumentClass extends DocumentClass {
        private String nameTranslated;

        private String descriptionTranslated;

        public String getNameTranslated() {
            return this.nameTranslated;
        }

        public void setNameTranslated(final String nameTranslated) {
            this.nameTranslated = nameTranslated;
        }

        public String getDescriptionTranslated() {
            return this.descriptionTranslated;
        }

        public void setDescriptionTranslated(final String descriptionTranslated) {
            this.descriptionTranslated = descriptionTranslated;
        }


    }
}
