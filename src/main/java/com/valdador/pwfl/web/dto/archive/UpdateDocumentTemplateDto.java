package com.valdador.pwfl.web.dto.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * New name and path of a stored document template (request body of the templates API).
 */
@Getter
@Setter
@NoArgsConstructor
public class UpdateDocumentTemplateDto {
	private Long id;
	private String templateName;
	private String templatePath;
}
