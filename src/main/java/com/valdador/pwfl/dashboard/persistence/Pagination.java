package com.valdador.pwfl.dashboard.persistence;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The page of a dashboard list that the page asks for (request parameters start and limit; no limit: all).
 */
@Getter
@Setter
@NoArgsConstructor
public class Pagination {

	private Integer start;
	private Integer limit;
}
