/*
 * Holds a document class for clients, with original and translated texts, ordering, icon settings
 * and child class names; @Jacksonized lets Jackson deserialize it through the builder.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Setter
@Builder
@Jacksonized
public class ReadDocumentClassDto {
	private Long id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private Long orderId;
	private String iconName;
	private String iconColor;
	private List<String> childAssociatedClassesNames;
}
