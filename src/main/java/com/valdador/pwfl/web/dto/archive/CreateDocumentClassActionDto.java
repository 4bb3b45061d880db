/*
 * Request body for creating a document-class action, which Jackson deserializes through the Lombok
 * builder; the fields are boxed types, so any omitted field stays null.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
public class CreateDocumentClassActionDto {
	private String name;
	private ActionSourceDto source;
	private Boolean invokeForNewVersion;
	private ActionTypeDto type;
	private ActionValueDto value;
	private Map<String, String> mappings;
}
