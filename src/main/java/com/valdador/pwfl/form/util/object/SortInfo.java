package com.valdador.pwfl.form.util.object;

import lombok.Data;

/**
 * The order a table asks for (request parameters sort: the property, dir: ASC or DESC).
 */
@Data
public class SortInfo {

	private String sort;
	private String dir;
}
