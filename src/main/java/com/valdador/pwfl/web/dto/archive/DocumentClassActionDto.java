/*
 * Mutable carrier, built through a builder or set field by field, for one action defined on a
 * document class: its source, type, value, two mapping tables and the owning class.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class DocumentClassActionDto {
    private Long id;
    private String name;
    private ActionSourceDto source;
    private Boolean invokeForNewVersion;
    private ActionTypeDto type;
    private ActionValueDto value;
    private Map<Long, String> mappings;
    private Map<String, String> translatedMappings;
    private ReadDocumentClassDto documentClass;
}
