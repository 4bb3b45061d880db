package com.valdador.cuf.web.dto.template;

import com.valdador.cuf.template.WordTemplateService.OutputFormat;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What to make from a Word template and where to store it: the template (by name within the
 * process's templates, or by path), the process (and task), extra values, the output format, and
 * the document class (id or name) and name of the archived document.
 */
@Getter
@Setter
@NoArgsConstructor
public class WordTemplateForm {

	private String template;
	private String templatePath;
	private String processId;
	private String activityId;
	private Map<String, Object> mappings;
	private OutputFormat format = OutputFormat.PDF;
	private String documentClass;
	private String documentName;
	private boolean attachToProcess;
	private boolean newVersion;
}
