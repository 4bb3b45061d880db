package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexPatternDto;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentClassIndexMapper {

    @Autowired
    private DocumentClassService documentClassService;

    /**
     * The name is trimmed without a null check, so the DTO must carry a name; a null description
     * becomes an empty string rather than staying null.
     */
    public DocumentClassIndex toEntity(DocumentClassIndexDto documentClassIndexDto) {
        String description = documentClassIndexDto.getDescription() != null ? documentClassIndexDto.getDescription().trim() : "";

        // A null pattern list yields an empty list, so the entity never holds null patterns; the
        // DTO's replace field is copied into the entity's replacement field.
        List<IndexPattern> patterns = new LinkedList<>();
        if(documentClassIndexDto.getIndexPatterns() != null) {
            patterns = documentClassIndexDto.getIndexPatterns().stream()
                    .map(pattern -> IndexPattern.builder()
                            .id(pattern.getId())
                            .pattern(pattern.getPattern())
                            .replacement(pattern.getReplace())
                            .isRegex(pattern.getIsRegex())
                            .build()
                    ).collect(Collectors.toList());
        }
        // Values stay null when the list is null or empty; otherwise, for example, ["A", "B"]
        // becomes "A\nB".
        String values = null;
        if(documentClassIndexDto.getValues() != null && !documentClassIndexDto.getValues().isEmpty())
            values = StringUtils.join(documentClassIndexDto.getValues(), "\n");

        DocumentClassIndex entity = DocumentClassIndex.builder()
                .id(documentClassIndexDto.getId())
                .name(documentClassIndexDto.getName().trim())
                .description(description)
                .type(IndexType.getType(documentClassIndexDto.getType()))
                .orderId(documentClassIndexDto.getOrderId())
                .values(values)
                .patterns(patterns)
                .build();

        // Each pattern gets a reference back to the entity, which exists only after build()
        // returns, so both sides of the relation point at each other.
        patterns.forEach(p -> p.setIndex(entity));

        return entity;
    }

    public DocumentClassIndexDto toDocumentClassIndexDto(DocumentClassIndex entity) {
        // A blank stored translation falls back to a service lookup by index id and field type;
        // the description on the next line follows the same rule.
        String translatedName = StringUtils.isNotBlank(entity.getTranslatedName()) ? entity.getTranslatedName() : documentClassService.getDocumentClassIndexTranslation(entity.getId(), TranslatedFieldType.NAME);
        String translatedDescription = StringUtils.isNotBlank(entity.getTranslatedDescription()) ? entity.getTranslatedDescription() : documentClassService.getDocumentClassIndexTranslation(entity.getId(), TranslatedFieldType.DESCRIPTION);

        List<DocumentClassIndexPatternDto> patternsDto = entity.getPatterns().stream()
                .map(pattern -> DocumentClassIndexPatternDto.builder()
                        .id(pattern.getId())
                        .pattern(pattern.getPattern())
                        .replace(pattern.getReplacement())
                        .isRegex(pattern.getIsRegex())
                        .build()
                ).collect(Collectors.toList());

        // A null value string gives an empty list; otherwise "A\nB" splits into ["A", "B"], and
        // String.split drops trailing empty entries, so "A\n" gives ["A"]. The list from
        // Arrays.asList has a fixed size.
        List<String> values = new LinkedList<>();
        if(entity.getValues() != null)
            values = Arrays.asList(entity.getValues().split("\n"));

        return DocumentClassIndexDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .translatedName(translatedName)
                .description(entity.getDescription())
                .translatedDescription(translatedDescription)
                .type(entity.getType().toString())
                .orderId(entity.getOrderId())
                .indexPatterns(patternsDto)
                .values(values)
                .build();
    }
}
