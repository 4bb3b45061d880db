/*
 * Builds a flat view of an archived document, its ids plus a list of named, typed index values,
 * from three kinds of source. The class-based and link-based builders match each raw index to its
 * definition by id, parse the raw value with that definition's type, and turn date and date-time
 * results into fixed-pattern strings. The workflow-document builder takes the indexes as the
 * document already holds them. None of the builders sets associatedDocumentsCount.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.WfDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Getter
@Setter
public class DocumentDto {
    private Long documentId;
    private Long fileId;
    private Long documentClassId;
    /**
     * Starts empty so that a bare instance never has a null list; each builder replaces it.
     */
    private List<IndexInfo> indexes = new ArrayList<>();
    private Integer associatedDocumentsCount;

    public static DocumentDto fromDocumentClass(ExtendedDocumentData doc, Set<DocumentClassIndex> indexDefinitions) {
        DocumentDto dto = new DocumentDto();
        dto.setDocumentId(doc.getLDocumentId());
        dto.setFileId(doc.getLFileId());
        dto.setDocumentClassId(doc.getLDocClassId());
        dto.setIndexes(buildIndexes(doc.getAlIndecies(), indexDefinitions));

        return dto;
    }

    private static List<IndexInfo> buildIndexes(List<IndexData> indexes, Set<DocumentClassIndex> indexesDefinition) {
        List<IndexInfo> idxs = new ArrayList<>();

        for (IndexData index : indexes) {
            // Each index id must appear in the set, because a missing definition gives null here
            // and the next line fails on it; buildLinkIndexes skips such indexes instead.
            DocumentClassIndex definition = getDocClassIndexDefinition(index.getId(), indexesDefinition);
            IndexType type = definition.getType();
            // The raw value is parsed by the definition's type first and then passed to
            // resolveValue for date formatting.
            IndexInfo idx = new IndexInfo(index.getId(), definition.getName(),
                    resolveValue(type.parse(index.getValue()), type), type);

            idxs.add(idx);
        }

        return idxs;
    }

    /**
     * Uses the document's own index list as returned, with no parsing or date formatting.
     */
    public static DocumentDto fromDocument(WfDocument document) {
        DocumentDto dto = new DocumentDto();
        dto.setDocumentId(document.getId());
        dto.setFileId(document.getFile().getId());
        dto.setDocumentClassId(document.getDocumentClassId());
        dto.setIndexes(document.getIndexes());
        return dto;
    }

    /**
     * Linear scan that returns the first definition whose id equals indexId, or null when none
     * does.
     */
    private static DocumentClassIndex getDocClassIndexDefinition(Long indexId, Set<DocumentClassIndex> indexesDefinition) {
        for (DocumentClassIndex index : indexesDefinition) {
            if (index.getId().equals(indexId)) {
                return index;
            }
        }
        return null;
    }


    public static DocumentDto fromLink(DocumentData doc, List<LinkIndex> indexDefinitions) {
        DocumentDto dto = new DocumentDto();
        dto.setDocumentId(doc.getLDocumentId());
        dto.setFileId(doc.getLFileId());
        dto.setDocumentClassId(doc.getLDocClassId());
        dto.setIndexes(buildLinkIndexes(doc.getAlIndecies(), indexDefinitions));

        return dto;
    }

    private static List<IndexInfo> buildLinkIndexes(List<IndexData> indexes, List<LinkIndex> indexDefinitions) {
        List<IndexInfo> idxs = new ArrayList<>();

        for (IndexData index : indexes) {
            // Indexes with no matching link definition are dropped, so the result can be shorter
            // than the input.
            Optional<LinkIndex> indexDefinition = getLinkIndexDefinition(index.getId(), indexDefinitions);
            if(indexDefinition.isPresent()) {
                // Link definitions carry a raw type value, which IndexType.getType maps to an
                // IndexType.
                IndexType type = IndexType.getType(indexDefinition.get().getType());
                IndexInfo idx = new IndexInfo(index.getId(), indexDefinition.get().getName(),
                        resolveValue(type.parse(index.getValue()), type), type);
                idxs.add(idx);
            }
        }

        return idxs;
    }

    private static Optional<LinkIndex> getLinkIndexDefinition(Long indexId, List<LinkIndex> indexDefinitions) {
        return indexDefinitions.stream().filter(linkIndex -> linkIndex.getId().equals(indexId)).findFirst();
    }

    /**
     * Only a LocalDate under DATE or a LocalDateTime under DATETIME becomes a string; a date under
     * any other type, and any other value, passes through unchanged. Example: a DATETIME value of
     * 5 March 2021, 14:07:09 yields "2021-03-05 14:07:09".
     */
    private static Object resolveValue(Object value, IndexType type) {
        if (type == IndexType.DATE && value instanceof LocalDate date) {
            return date.toString("yyyy-MM-dd");
        }
        if (type == IndexType.DATETIME && value instanceof LocalDateTime dateTime) {
            return dateTime.toString("yyyy-MM-dd HH:mm:ss");
        }

        return value;
    }
}
