package com.valdador.pwfl.form.dto.documents;


import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class offered on the form.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentClassDto {

	private Long id;
	private String name;
	private String description;
}
