/*
 * Manages associations between pairs of document classes and uses them to find the documents
 * linked to a given document. Create and update refuse a second association for the same parent
 * and child class pair, checked with Hibernate criteria on the two class ids. The document lookups
 * run inside one JDBC connection from TransactionWrapper, which also serves the read-right check
 * on the other class. For each association that passes, every associated index pair becomes a
 * filter built from the given document's value, taken from the newest file version when needed,
 * and the filters go to DocumentFinder for that user.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassAssociationDao;
import com.valdador.pwfl.archive.exception.DocumentClassAssociationAlreadyExistsException;
import com.valdador.pwfl.archive.exception.DocumentClassAssociationDoesNotExistException;
import com.valdador.pwfl.archive.search.GroupIndexFilter;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassAssociationService")
@Provides(DocumentClassAssociationService.class)
public class DocumentClassAssociationServiceImpl extends BaseFinderImpl<DocumentClassAssociation, Long, DocumentClassAssociationDao> implements DocumentClassAssociationService {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassAssociationServiceImpl.class);

    /**
     * Stores the DAO in the inherited field that findByProperty and findByCriteria in the base
     * finder work through.
     */
    @Autowired
    public void setDao(DocumentClassAssociationDao dao) {
        this.dao = dao;
    }

    /**
     * Runs the index searches and the file-id lookups that the filter builders and result queries
     * depend on.
     */
    @Autowired
    public DocumentFinder documentFinder;

    /**
     * Supplies the version chain of a file, used when a file id has no document of the wanted
     * class.
     */
    @Autowired
    public FileService fileService;

    @Transactional
    @Override
    public void createDocumentClassAssociation(DocumentClassAssociation documentClassAssociation) {
        // The duplicate check compares only the parent and child class ids, so any other field of
        // an existing association does not matter.
        if (!associationExists(documentClassAssociation)) {
            this.dao.save(documentClassAssociation);
        } else {
            throw new DocumentClassAssociationAlreadyExistsException("Powiązanie pomiędzy wybranymi klasami już istnieje");
        }
    }

    @Transactional
    @Override
    public void deleteDocumentClassAssociation(DocumentClassAssociation documentClassAssociation) {
        this.dao.delete(documentClassAssociation);
    }

    @Transactional
    @Override
    public void deleteDocumentClassAssociationById(Long associationId) {
        // The association is loaded by id first because the DAO deletes an entity, not an id.
        this.dao.delete(this.dao.get(associationId));
    }

    @Transactional
    @Override
    public void updateDocumentClassAssociation(DocumentClassAssociation documentClassAssociation) {
        // Existence is checked by the association's own id. An update is rejected when another
        // association already joins the same two classes.
        if (documentClassAssociation.getId() != null) {
            updateDocumentClassAssociation(documentClassAssociation.getId(), documentClassAssociation);
        } else {
            throw new DocumentClassAssociationDoesNotExistException("Powiązanie pomiędzy wybranymi klasami nie istnieje");
        }
    }

    @Transactional
    @Override
    public void updateDocumentClassAssociation(Long associationId, DocumentClassAssociation documentClassAssociation) {
        // Checked before the duplicate query, so a missing id is reported as "does not exist" even
        // when the class pair would also clash.
        if (this.dao.get(associationId) == null) {
            throw new DocumentClassAssociationDoesNotExistException("Powiązanie pomiędzy wybranymi klasami nie istnieje");
        }
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAssociation.class);
        dc.add(Restrictions.eq("parentClass.id", documentClassAssociation.getParentClass().getId()));
        dc.add(Restrictions.eq("childClass.id", documentClassAssociation.getChildClass().getId()));
        // Excludes the association itself. Example: id 5 joins classes 1 and 2, and updating id 5
        // with 1 and 2 finds only itself, so it passes. If id 7 also joins 1 and 2, the update
        // throws.
        dc.add(Restrictions.ne("id", associationId));
        if (!this.findByCriteria(dc).isEmpty()) {
            throw new DocumentClassAssociationAlreadyExistsException("Powiązanie pomiędzy wybranymi klasami już istnieje");
        }
        // The id is forced to the path id so the merge targets the stored row, whatever id the
        // object carried.
        documentClassAssociation.setId(associationId);
        // merge copies the new index lists onto the stored association, so pairs that are gone are removed
        this.dao.merge(documentClassAssociation);
    }

    @Transactional
    @Override
    public CountedResult<WfDocument> getAssociatedDocumentsFromClass(Long documentClassId, Long documentId, Long childDocumentClassId, Integer start, Integer limit, String sort, String dir, String userName) {
        List<Sorter> sorters = new ArrayList<>();
        // Sorting applies only when both values are given. dir must match a SortDirection constant
        // name, or valueOf throws IllegalArgumentException.
        if ((sort != null) && (dir != null)) {
            // A numeric sort key names an index column. Example: sort "3" becomes "idx0003".
            if (NumberUtils.isCreatable(sort)) {
                sort = "idx000" + sort;
            }
            sorters.add(new Sorter(sort, SortDirection.valueOf(dir)));
        }
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            // Direction one: the current class is the parent and childDocumentClassId is the
            // child. Read right is checked on the class being searched, and only the first match
            // is used.
            Optional<DocumentClassAssociation> parentAssociation = findByProperty("parentClass.id", documentClassId, 0, Integer.MAX_VALUE, new String[]{"files"}).stream()
                    .filter(item -> item.getChildClass().getId().equals(childDocumentClassId) && hasPermissionsToReadDocumentFromClass(connection, childDocumentClassId, userName))
                    .findFirst();
            // Direction two: the current class is the child, and the searched class is the parent
            // of the association.
            Optional<DocumentClassAssociation> childAssociation = findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE, new String[]{"files"}).stream()
                    .filter(item -> item.getParentClass().getId().equals(childDocumentClassId) && hasPermissionsToReadDocumentFromClass(connection, childDocumentClassId, userName))
                    .findFirst();
            List<IndexFilter> parentIndexFilters = new ArrayList<>();
            List<IndexFilter> childIndexFilters = new ArrayList<>();
            if (parentAssociation.isPresent()) {
                // Each of the document's parent-index values becomes a condition on the matching
                // child index. Pairs with no document or no value give null and are dropped.
                parentIndexFilters.addAll(parentAssociation.get().getAssociatedIndexes().stream()
                        .map(associatedIndex -> buildParentIndexFilter(associatedIndex, documentId, parentAssociation.get().getParentClass().getId(), parentAssociation.get().getSeparator()))
                        .filter(indexFilter -> indexFilter != null)
                        .collect(Collectors.toList()));
            }
            if (childAssociation.isPresent()) {
                childIndexFilters = childAssociation.get().getAssociatedIndexes().stream()
                        .map(associatedIndex -> buildChildIndexFilter(associatedIndex, documentId, childAssociation.get().getChildClass().getId(), childAssociation.get().getSeparator()))
                        .filter(indexFilter -> indexFilter != null)
                        .collect(Collectors.toList());
            }
            // When both directions yield filters, a document qualifies if it matches all
            // parent-direction pairs or all child-direction pairs. The result is (p1 AND p2) OR
            // (c1 AND c2).
            if ((parentIndexFilters.size() > 0) && (childIndexFilters.size() > 0)) {
                GroupIndexFilter parentGroupIndexFilter = new GroupIndexFilter(parentIndexFilters, LogicOperator.AND);
                GroupIndexFilter childGroupIndexFilter = new GroupIndexFilter(childIndexFilters, LogicOperator.AND);
                List<IndexFilter> filters = new ArrayList<>();
                filters.add(new GroupIndexFilter(Arrays.asList(parentGroupIndexFilter, childGroupIndexFilter), LogicOperator.OR));
                return this.documentFinder.findByIndexesForUser(userName, childDocumentClassId, filters, sorters, start, limit, new String[0]);
            }
            if (parentIndexFilters.size() > 0) {
                return this.documentFinder.findByIndexesForUser(userName, childDocumentClassId, parentIndexFilters, sorters, start, limit, new String[0]);
            }
            if (childIndexFilters.size() > 0) {
                return this.documentFinder.findByIndexesForUser(userName, childDocumentClassId, childIndexFilters, sorters, start, limit, new String[0]);
            }
            // No readable association and no usable index value give an empty result with count 0.
            return new CountedResult<>(0L, new ArrayList<>());
        });
    }

    /**
     * Collects linked documents from every associated class the user may read, unpaged and
     * unsorted, in both directions.
     */
    @Transactional
    @Override
    public List<WfDocument> getAllAssociatedDocumentsForClass(Long documentClassId, Long documentId, String userName) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            List<DocumentClassAssociation> parentAssociations = findByProperty("parentClass.id", documentClassId, 0, Integer.MAX_VALUE, new String[]{"files"}).stream()
                    .filter(association -> hasPermissionsToReadDocumentFromClass(connection, association.getChildClass().getId(), userName))
                    .collect(Collectors.toList());
            List<DocumentClassAssociation> childAssociations = findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE, new String[]{"files"}).stream()
                    .filter(association -> hasPermissionsToReadDocumentFromClass(connection, association.getParentClass().getId(), userName))
                    .collect(Collectors.toList());
            Map<Long, List<IndexFilter>> parentIndexFilters = new HashMap<>();
            Map<Long, List<IndexFilter>> childIndexFilters = new HashMap<>();
            parentAssociations.forEach(parentAssociation -> {
                List<IndexFilter> filters = parentAssociation.getAssociatedIndexes().stream()
                        .map(associatedIndex -> buildParentIndexFilter(associatedIndex, documentId, parentAssociation.getParentClass().getId(), parentAssociation.getSeparator()))
                        .filter(indexFilter -> indexFilter != null)
                        .collect(Collectors.toList());
                if (!filters.isEmpty()) {
                    // Keyed by the other class, which is the class the search runs in.
                    // Associations whose pairs all produced null are left out, so no unfiltered
                    // search runs.
                    parentIndexFilters.put(parentAssociation.getChildClass().getId(), filters);
                }
            });
            childAssociations.forEach(childAssociation -> {
                List<IndexFilter> filters = childAssociation.getAssociatedIndexes().stream()
                        .map(associatedIndex -> buildChildIndexFilter(associatedIndex, documentId, childAssociation.getChildClass().getId(), childAssociation.getSeparator()))
                        .filter(indexFilter -> indexFilter != null)
                        .collect(Collectors.toList());
                if (!filters.isEmpty()) {
                    // For child-direction associations the other class is the parent, and that is
                    // where the documents are searched.
                    childIndexFilters.put(childAssociation.getParentClass().getId(), filters);
                }
            });
            // A set, so the parent-direction results merge without exact duplicates.
            Set<WfDocument> documents = new HashSet<>();
            parentIndexFilters.forEach((classId, indexFilters) -> {
                documents.addAll(documentFinder.findByIndexesForUser(userName, classId, indexFilters,
                        new ArrayList<>(), 0, Integer.MAX_VALUE, new String[0]).getData());
            });
            childIndexFilters.forEach((classId, indexFilters) -> {
                // Child-direction hits are skipped when a document with the same id is already
                // collected. This compares ids rather than relying on the set's own equality.
                documents.addAll(documentFinder.findByIndexesForUser(userName, classId, indexFilters,
                        new ArrayList<>(), 0, Integer.MAX_VALUE, new String[0]).getData().stream()
                        .filter(document -> !documents.stream().anyMatch(doc -> doc.getId().equals(document.getId())))
                        .collect(Collectors.toSet()));
            });
            // The order follows the HashSet's iteration, not any sort.
            return documents.stream().collect(Collectors.toList());
        });
    }

    @Override
    public boolean associationExists(DocumentClassAssociation documentClassAssociation) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAssociation.class);
        dc.add(Restrictions.eq("parentClass.id", documentClassAssociation.getParentClass().getId()));
        dc.add(Restrictions.eq("childClass.id", documentClassAssociation.getChildClass().getId()));
        return !this.findByCriteria(dc).isEmpty();
    }

    // The associations in which the class is the parent (or the child), with their displayed indexes
    @Transactional
    @Override
    public List<DocumentClassAssociation> getDocClassAssociationsForParentDocClass(Long documentClassId) {
        return findByProperty("parentClass.id", documentClassId, 0, Integer.MAX_VALUE, "displayedChildIndexes");
    }

    @Transactional
    @Override
    public List<DocumentClassAssociation> getDocClassAssociationsForChildDocClass(Long documentClassId) {
        return findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE, "displayedChildIndexes");
    }

    /**
     * Builds a right name from the class id, for example "System.Archive.DocClasses.12.read". Only
     * FULL or PARTIAL grants count.
     */
    private boolean hasPermissionsToReadDocumentFromClass(Connection connection, Long documentClassId, String userName) {
        try {
            int right = Authorization.checkRight(connection, "System.Archive.DocClasses." + documentClassId + ".read", userName, false, false);
            return (right == Authorization.FULL || right == Authorization.PARTIAL);
        } catch (SQLException e) {
            // An SQLException is logged and treated as no right, so that association is silently
            // skipped.
            log.error("Wystąpił problem z pobraniem uprawnień do pliku", e);
        }
        return false;
    }

    /**
     * Works from a document in the association's child class and produces a condition on the
     * parent index. Returns null when the document or its index value is absent, and callers drop
     * that null.
     */
    private IndexFilter buildChildIndexFilter(AssociatedIndexes associatedIndexes, Long documentId, Long childClassId, String separator) {
        WfDocument document = getDocumentNewestVersion(documentId, childClassId);
        if (document == null) return null;
        Object childIndexValue = document.getIndexById(associatedIndexes.getChildIndex().getId()).getValue();
        if (childIndexValue == null) return null;
        // The separator is quoted before split, so characters such as "|" or "." are matched
        // literally. "A;B" with ";" becomes parentIndex = A OR parentIndex = B. A value that
        // yields only one part falls through to a single filter.
        if (childIndexValue instanceof String && StringUtils.isNotBlank(separator) && (childIndexValue.toString().split(Pattern.quote(separator)).length > 1)) {
            List<IndexFilter> indexFilters = Arrays.asList(childIndexValue.toString().split(Pattern.quote(separator))).stream()
                    .map(indexValue -> new SimpleIndexFilter(associatedIndexes.getParentIndex().getId(), indexValue))
                    .collect(Collectors.toList());
            return new GroupIndexFilter(indexFilters, LogicOperator.OR);
        } else {
            // A Boolean is matched by its string form, "true" or "false". Other values, and
            // strings that do not split into several parts, are passed as they are.
            if (childIndexValue instanceof Boolean) {
                return new SimpleIndexFilter(associatedIndexes.getParentIndex().getId(), childIndexValue.toString());
            } else {
                return new SimpleIndexFilter(associatedIndexes.getParentIndex().getId(), childIndexValue);
            }
        }
    }

    /**
     * Mirror of the child builder. The parent document's value is matched against the child index
     * under the same separator rule. Example: "A|B" with separator "|" becomes childIndex = A OR
     * childIndex = B.
     */
    private IndexFilter buildParentIndexFilter(AssociatedIndexes associatedIndexes, Long documentId, Long parentClassId, String separator) {
        WfDocument document = getDocumentNewestVersion(documentId, parentClassId);
        if (document == null) return null;
        Object parentIndexValue = document.getIndexById(associatedIndexes.getParentIndex().getId()).getValue();
        if (parentIndexValue == null) return null;
        if (parentIndexValue instanceof String && StringUtils.isNotBlank(separator) && (parentIndexValue.toString().split(Pattern.quote(separator)).length > 1)) {
            List<IndexFilter> indexFilters = Arrays.asList(parentIndexValue.toString().split(Pattern.quote(separator))).stream()
                    .map(indexValue -> new SimpleIndexFilter(associatedIndexes.getChildIndex().getId(), indexValue))
                    .collect(Collectors.toList());
            return new GroupIndexFilter(indexFilters, LogicOperator.OR);
        } else {
            if (parentIndexValue instanceof Boolean) {
                return new SimpleIndexFilter(associatedIndexes.getChildIndex().getId(), parentIndexValue.toString());
            } else {
                return new SimpleIndexFilter(associatedIndexes.getChildIndex().getId(), parentIndexValue);
            }
        }
    }

    /**
     * The document id passed in is used as a file id. If that file has no document in the class,
     * the newest file of its version chain is tried instead. The result is null when neither
     * yields a document.
     */
    private WfDocument getDocumentNewestVersion(Long fileId, Long documentClassId) {
        WfDocument document = this.documentFinder.findByFileId(fileId, documentClassId);
        if (document == null) {
            WfFileVersion fileVersion = this.fileService.getVersionForFile(fileId);
            WfFile newestFile = fileVersion.getNewestFile();
            if (newestFile != null) {
                document = this.documentFinder.findByFileId(newestFile.getId(), documentClassId);
            }
        }
        return document;
    }

}
