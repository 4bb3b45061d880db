package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

/**
 * A document template as the templates API lists it; isValid tells whether its file exists and may be read.
 */
@Builder
@Getter
public class ReadDocumentTemplateDto {
	private Long id;
	private String templateName;
	private String templatePath;
	private boolean isValid;
}
