/*
 * Turns an archive filter (one document class or one document set, index criteria, a date range
 * and paging) into a search the logged-in user is allowed to run. It returns either the matching
 * documents as DocumentDto objects or their count. resolve and resolveCount both call validate
 * first and then branch on which id is set. The class branch builds a DocumentSearch, while the
 * set branch calls DBManagement link search methods. Each branch checks read rights on the chosen
 * class or set and returns an empty list or zero without querying when the user has none. Both
 * branches read the shared indexes map and turn it into VariableListForm criteria.
 */
package com.valdador.pwfl.web.dto.archive;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import static org.springframework.util.Assert.isTrue;
import static org.springframework.util.Assert.notNull;

@Slf4j
public class DocumentFilters {

    /**
     * Services are looked up once when the filter is created and reused by every search and count
     * on this instance.
     */
    private final DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    private final FileService fileService = ServiceFactory.getFileService();

    /**
     * Tried in this order by assertDateTimeFormat, and the first pattern that parses the whole
     * string accepts it; for example a date-only value fails the first pattern and is accepted by
     * the second.
     */
    DateTimeFormatter[] formatters = {DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
                                        DateTimeFormatter.ofPattern("yyyy-MM-dd"),
                                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")};

    private Long documentClassId;
    private Long documentSetId;
    /**
     * Keyed by index id; a value is either a single criterion or a LinkedHashMap with "from" and
     * "to" keys for a range. It starts empty, so no index criteria are applied by default.
     */
    private Map<Long, Object> indexes = Maps.newHashMap();
    private int start = 0;
    /**
     * Default equals the upper bound enforced by setLimit.
     */
    private int limit = 100000;
    /**
     * Kept as the caller's string; validate only checks it against the formatters, and it is
     * passed on unchanged to both kinds of search.
     */
    private String fromDate;
    private String endDate;

    /**
     * Requires exactly one of documentClassId and documentSetId; Spring's isTrue throws
     * IllegalArgumentException otherwise. Null dates are allowed and skipped.
     */
    public void validate() {
        isTrue(documentClassId != null || documentSetId != null, "Document class or document set must be filled.");
        isTrue( !(documentClassId != null && documentSetId != null),
                "Cannot be set both document class and document set.");
        if (fromDate!=null)
            assertDateTimeFormat(fromDate);
        if (endDate!=null)
            assertDateTimeFormat(endDate);
    }

    /**
     * Failures of a single pattern are swallowed so the next one can be tried. Only when none
     * parses does it throw IllegalArgumentException, with the localized message followed by the
     * accepted patterns.
     */
    private void assertDateTimeFormat(String dateTime) {
        for (DateTimeFormatter formatter : formatters) {
            try {
                formatter.parse(dateTime);
                return;
            } catch (Exception e) {
                // not this format, try the next one
            }
        }
        throw new IllegalArgumentException(MessageHelper.getMessage("Nieprawidlowy_format_daty")+
                                            " - yyyy-MM-dd/yyyy-MM-dd HH:mm/yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Validation runs before any lookup, so a filter with both or neither id fails before touching
     * services or the database.
     */
    public List<DocumentDto> resolve() throws SQLException {
        validate();
        if (documentClassId != null) {
            return searchInDocumentClass();
        }
        return searchInLink();
    }

    /**
     * Mirrors resolve, but yields a total instead of documents; the branch is chosen the same way,
     * with the document class taking the id check first.
     */
    public Long resolveCount() throws SQLException {
        validate();
        if (documentClassId != null) {
            return countInDocumentClass();
        }
        return countInLink();
    }

    /**
     * The class is loaded with its "indexes" requested, because both prepareIndexes and the DTO
     * mapping iterate its index definitions. A missing class makes notNull throw
     * IllegalArgumentException.
     */
    private List<DocumentDto> searchInDocumentClass() throws SQLException {
        DocumentClass documentClass = documentClassService.get(
                                            documentClassId, "indexes");
        notNull(documentClass,
                "Document class with id [" + documentClassId + "] doesn't exists.");
        String userName = SessionUtils.getLoggedUserName();
        int rights = Authorization.checkRight(
                RightTreeBuilder.builder().system().archive().docClasses().custom(
                        documentClassId).read().build(),
                userName, false, false);
        // No read rights is not an error here: the caller gets an empty list and only an info log
        // line.
        if (rights == Authorization.NONE) {
            log.info("User ["+userName+"] has no read rights to document class: "+documentClassId);
            return new ArrayList<>();
        }
        DocumentSearch documentSearch = new DocumentSearch(userName, rights);
        documentSearch.addIndexes(prepareIndexes(documentClass));
        documentSearch.addOnlyNewestRestriction();
        documentSearch.addLimitOffset(
                limit,
                start);
        // Same search setup as countInDocumentClass, but this path switches off the counting flag,
        // while the count path switches off document querying.
        documentSearch.setQueryingDocumentsCount(false);
        documentSearch.addDates(fromDate, endDate, true);

        List<DocumentDto> documents = Lists.newArrayList();
        // Each result is mapped together with the class's index definitions, so the DTO is built
        // against the same indexes that formed the criteria.
        for (ExtendedDocumentData documentData : documentSearch.list()) {
            documents.add(DocumentDto.fromDocumentClass(documentData, documentClass.getIndexes()));
        }
        return documents;
    }

    /**
     * Repeats the class lookup and rights check of searchInDocumentClass, returning 0 instead of
     * an empty list when the user has no rights. The int from count() is widened to long.
     */
    private Long countInDocumentClass() throws SQLException {
        DocumentClass documentClass = documentClassService.get(
                                            documentClassId, "indexes");
        notNull(documentClass,
                "Document class with id [" + documentClassId + "] doesn't exists.");
        String userName = SessionUtils.getLoggedUserName();
        int rights = Authorization.checkRight(
                RightTreeBuilder.builder().system().archive().docClasses().custom(
                        documentClassId).read().build(),
                userName, false, false);
        if (rights == Authorization.NONE) {
            log.info("User ["+userName+"] has no read rights to document class: "+documentClassId);
            return 0L;
        }
        DocumentSearch documentSearch = new DocumentSearch(userName, rights);
        documentSearch.addIndexes(prepareIndexes(documentClass));
        documentSearch.addOnlyNewestRestriction();
        documentSearch.addLimitOffset(
                limit,
                start);
        documentSearch.setQueryingDocuments(false);
        documentSearch.addDates(fromDate, endDate, true);
        return (long) documentSearch.count();
    }

    /**
     * The first entry always carries the class id under the name DocClassId, followed by one entry
     * per class index in the class's order. Indexes without a criterion are still added, with
     * name, type and varShow "on" but no value. Values are looked up by index id after FileService
     * converts the raw map for this class. For example {7: {"from": 1, "to": 5}} gives index 7
     * varValue "1", varValue2 "5" and searchMode "range".
     */
    private VariableListForm[] prepareIndexes(DocumentClass documentClass) {
        Long documentClassId = documentClass.getId();
        VariableListForm first = new VariableListForm();
        first.setVarName("DocClassId");
        first.setVarValue(documentClassId.toString());
        List<VariableListForm> indices = new ArrayList<>();
        indices.add(first);
        Map<Long, Object> convertedIndexes = fileService.convertIndexTypes(indexes, documentClassId);
        for (DocumentClassIndex index : documentClass.getIndexes()) {
            VariableListForm idxEntry = new VariableListForm();
            idxEntry.setVarID(index.getId().toString());
            idxEntry.setVarName(index.getName());
            idxEntry.setVarShow("on");
            idxEntry.setVarType(index.getType().toString());
            Object idxValue = convertedIndexes.get(index.getId());
            if (idxValue != null) {
                // Only a LinkedHashMap value is treated as a range; a missing "from" or "to" key
                // leaves that bound null through formatIndex.
                if (idxValue instanceof LinkedHashMap) {
                    Object value = ((LinkedHashMap) idxValue).get("from");
                    Object value2 = ((LinkedHashMap) idxValue).get("to");
                    idxEntry.setVarValue(formatIndex(value));
                    idxEntry.setVarValue2(formatIndex(value2));
                    idxEntry.setSearchMode("range");
                } else {
                    idxEntry.setVarValue(formatIndex(idxValue));
                }
            }
            indices.add(idxEntry);
        }
        return indices.toArray(new VariableListForm[indices.size()]);
    }

    /**
     * Returns null for null; otherwise the value's toString, except for dates handled below.
     */
    private String formatIndex(Object idxValue) {
        if (idxValue==null)
            return null;
        String varValue = idxValue.toString();
        // Timestamp extends Date, so it is excluded explicitly and keeps its time part from
        // toString. Other Date values, including java.sql.Date, are cut to yyyy-MM-dd.
        if((idxValue instanceof Date) && !(idxValue instanceof Timestamp)) {
            varValue = new SimpleDateFormat("yyyy-MM-dd").format(idxValue);
        }
        return varValue;
    }

    /**
     * Document-set counterpart of searchInDocumentClass: the set must exist or notNull throws, and
     * read rights are checked on the links branch of the right tree.
     */
    private List<DocumentDto> searchInLink() throws SQLException {
        Link link = SpringContext.getBean(LinkService.class).getLink(
                                            documentSetId);
        notNull(link,
                "Document set with id [" + documentSetId + "] doesn't exists.");
        String userName = SessionUtils.getLoggedUserName();
        String rightLevel = RightTreeBuilder.builder().system().archive().links().custom(documentSetId).read().build();
        int rights = Authorization.checkRight(rightLevel,
                userName, false, false);
        if (rights == Authorization.NONE) {
            log.info("User ["+userName+"] has no read rights to document set: "+documentSetId);
            return new ArrayList<>();
        }

        DBManagement dbm = new DBManagement();
        // Fetched once and used both to build the criteria and to map each result, so both use the
        // same index list.
        List<LinkIndex> linkIndices = SpringContext.getBean(LinkService.class)
                                        .getLinkIndicesForLink(documentSetId);
        // limit and start page the link search directly; the remaining arguments are fixed at
        // zero, null and false.
        List<DocumentData> docs = dbm.SearchLink(prepareLinkIndexes(linkIndices), userName,
                                                    fromDate, endDate, limit, start,
                                                    0, 0, null, false);
        List<DocumentDto> documents = Lists.newArrayList();
        for (DocumentData doc : docs) {
            documents.add(DocumentDto.fromLink(doc, linkIndices));
        }
        return documents;
    }

    /**
     * Same lookup and rights check as searchInLink, returning 0 when the user has no rights.
     */
    private Long countInLink() throws SQLException {
        Link link = SpringContext.getBean(LinkService.class).getLink(
                documentSetId);
        notNull(link,
                "Document set with id [" + documentSetId + "] doesn't exists.");
        String userName = SessionUtils.getLoggedUserName();
        String rightLevel = RightTreeBuilder.builder().system().archive().links().custom(documentSetId).read().build();
        int rights = Authorization.checkRight(rightLevel,
                userName, false, false);
        if (rights == Authorization.NONE) {
            log.info("User ["+userName+"] has no read rights to document set: "+documentSetId);
            return 0L;
        }
        DBManagement dbm = new DBManagement();
        List<LinkIndex> linkIndices = SpringContext.getBean(LinkService.class)
                .getLinkIndicesForLink(documentSetId);
        // Uses a page of 1 at offset 0 regardless of start and limit, and returns the total
        // carried by the counted result.
        CountedResult<DocumentData> documentDataCountedResult =
                dbm.searchLinkCounted(prepareLinkIndexes(linkIndices), userName,
                                        fromDate, endDate, 1, 0,
                                        0, 0, null, false, true);
        return documentDataCountedResult.getTotal();
    }

    /**
     * Starts with a linkId entry holding documentSetId, then adds one entry per link index. Unlike
     * prepareIndexes, values are read from the indexes map without type conversion, and the entry
     * name is the index id rather than a name. Range handling through LinkedHashMap "from"/"to" is
     * the same.
     */
    private VariableListForm[] prepareLinkIndexes(List<LinkIndex> indexDefinitions) {
        VariableListForm first = new VariableListForm();
        first.setVarName("linkId");
        first.setVarValue(documentSetId.toString());
        List<VariableListForm> idx = new ArrayList<>();
        idx.add(first);
        for (LinkIndex index: indexDefinitions) {
            VariableListForm idxEntry = new VariableListForm();
            idxEntry.setVarID(index.getId().toString());
            idxEntry.setVarName(index.getId().toString());
            idxEntry.setVarShow("on");
            idxEntry.setVarType(index.getType());
            Object idxValue = indexes.get(index.getId());
            if (idxValue!=null) {
                if (idxValue instanceof LinkedHashMap) {
                    Object value = ((LinkedHashMap) idxValue).get("from");
                    Object value2 = ((LinkedHashMap) idxValue).get("to");
                    idxEntry.setVarValue(formatIndex(value));
                    idxEntry.setVarValue2(formatIndex(value2));
                    idxEntry.setSearchMode("range");
                } else {
                    idxEntry.setVarValue(formatIndex(idxValue));
                }
            }
            idx.add(idxEntry);
        }
        return idx.toArray(new VariableListForm[idx.size()]);
    }

    /**
     * Negative offsets become 0, for example -5 gives 0.
     */
    public void setStart(int start) {
        this.start = Math.max(start, 0);
    }

    /**
     * Clamps into 1..100000: 0 gives 1, 250000 gives 100000, 500 stays 500.
     */
    public void setLimit(int limit) {
        this.limit = Math.min(Math.max(1, limit), 100000);
    }

    public Long getDocumentClassId() {
        return this.documentClassId;
    }

    public void setDocumentClassId(final Long documentClassId) {
        this.documentClassId = documentClassId;
    }

    public Long getDocumentSetId() {
        return this.documentSetId;
    }

    public void setDocumentSetId(final Long documentSetId) {
        this.documentSetId = documentSetId;
    }

    public Map<Long, Object> getIndexes() {
        return this.indexes;
    }

    public void setIndexes(final Map<Long, Object> indexes) {
        this.indexes = indexes;
    }

    public int getStart() {
        return this.start;
    }

    public int getLimit() {
        return this.limit;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
