package com.valdador.pwfl.search.results;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One cell of a result row: the column id, the shown (HTML) value and the raw value behind it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdvanceProcessSearchResultValue {

	private String columnId;
	private String value;
	private String metaValue;
}
