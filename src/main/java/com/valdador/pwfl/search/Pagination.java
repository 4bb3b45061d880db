package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which part of a result list to read: its order, the offset of the first row and the number of rows (null: from
 * the first row, all rows).
 */
@Getter
@AllArgsConstructor(staticName = "create")
public class Pagination {

	private final Sorter sorter;
	private final Integer start;
	private final Integer limit;
}
