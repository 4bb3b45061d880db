/*
 * Flattens a WfDocument into a mutable view. The id, name and class name come from the document's
 * file, and the file id is also Base64-encoded as text. The chosen displayed indexes become a map
 * from index name to value.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@Setter
@Getter
@NoArgsConstructor
public class AssociatedDocumentDto {
    private Long id;
    private Long documentClassId;
    private String name;
    private String documentClassName;
    private String encodedFileId;
    private Map<String, Object> displayedIndexes;

    /**
     * The encoded file id is built from the decimal text of the id, so id 42 is encoded as the
     * string "42". The displayed-index map holds one entry per list element.
     */
    public static AssociatedDocumentDto fromDocument(WfDocument document, List<DisplayedIndex> displayedIndexes) {
        return AssociatedDocumentDto.builder()
                .id(document.getFile().getId())
                .documentClassId(document.getDocumentClassId())
                .name(document.getFile().getFileName())
                .documentClassName(document.getFile().getDocumentClass().getName())
                .encodedFileId(Tools.encodeStringBase64(String.valueOf(document.getFile().getId())))
                .displayedIndexes(getDisplayedIndexesValues(document, displayedIndexes))
                .build();
    }

    private static Map<String, Object> getDisplayedIndexesValues(final WfDocument document, List<DisplayedIndex> displayedIndexes) {
        // Keys are index names and values are looked up on the document by index id.
        // Collectors.toMap throws IllegalStateException if two displayed indexes share a name, and
        // NullPointerException if any looked-up value is null.
        return displayedIndexes.stream().collect(Collectors.toMap(x -> x.getIndex().getName(),
                x -> document.getIndexById(x.getIndex().getId()).getValue()));
    }
}
