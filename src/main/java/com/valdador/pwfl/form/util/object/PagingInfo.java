package com.valdador.pwfl.form.util.object;

import lombok.Data;

/**
 * The page a table asks for (request parameters start and limit).
 */
@Data
public class PagingInfo {

	private Integer start;
	private Integer limit;
}
