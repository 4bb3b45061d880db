package com.valdador.pwfl.form.dto.documents;


import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document template of a process offered on the form.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentTemplateDto {

	private Long id;
	private String name;
	private String processId;
}
