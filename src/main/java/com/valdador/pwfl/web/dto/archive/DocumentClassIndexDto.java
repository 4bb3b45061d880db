package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of a document class as the index API and the index edit page send and receive it. The type is the name of
 * an IndexType; values are the allowed values, one per element.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassIndexDto {
	private Long id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private String type;
	private Long orderId;
	private List<DocumentClassIndexPatternDto> indexPatterns;
	private List<String> values;
}
