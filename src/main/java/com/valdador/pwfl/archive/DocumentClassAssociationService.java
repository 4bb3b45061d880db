/*
 * Declares the operations on associations between document classes: creating, updating, deleting
 * by entity or id, checking whether one exists, and listing them for a parent or child class. It
 * also retrieves the documents linked to a given document through such associations, either as a
 * counted page or all at once, each time for a named user.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

public interface DocumentClassAssociationService extends BaseFinder<DocumentClassAssociation, Long> {
    public void createDocumentClassAssociation(DocumentClassAssociation dca);

    public void deleteDocumentClassAssociation(DocumentClassAssociation dca);

    public void deleteDocumentClassAssociationById(Long dcaId);

    public void updateDocumentClassAssociation(DocumentClassAssociation dca);

    /**
     * Replaces the stored association of that id (classes, separator, index pairs and displayed indexes) with dca.
     */
    public void updateDocumentClassAssociation(Long associationId, DocumentClassAssociation dca);

    /**
     * start, limit, orderBy and dir narrow and order the returned page, while
     * getAllAssociatedDocumentsForClass returns every match.
     */
    public CountedResult<WfDocument> getAssociatedDocumentsFromClass(Long docClassId, Long documentId, Long childDocumentClassId, Integer start,
                                                                     Integer limit, String orderBy, String dir, String userName);

    public List<WfDocument> getAllAssociatedDocumentsForClass(Long docClassId, Long documentId, String userName);

    public boolean associationExists(DocumentClassAssociation association);

    public List<DocumentClassAssociation> getDocClassAssociationsForParentDocClass(Long docClassId);

    public List<DocumentClassAssociation> getDocClassAssociationsForChildDocClass(Long docClassId);
}
