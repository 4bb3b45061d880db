package com.valdador.cuf.web.dto.template;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The archived document made from a template: the id of its file.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentInfo {

	private Long id;
}
