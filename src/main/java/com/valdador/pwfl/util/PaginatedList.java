package com.valdador.pwfl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list cut into pages of a given size; a null or non-positive size gives one page with everything.
 */
public class PaginatedList<T> {

	private final List<T> list;
	private final Integer limit;

	public PaginatedList(List<T> list, Integer limit) {
		this.list = list;
		this.limit = limit;
	}

	/**
	 * The entries from the offset start (null for 0) on, at most limit of them; empty past the end. E.g. 25 entries,
	 * start 20 and limit 10 give the last 5.
	 */
	public List<T> getRange(Integer start) {
		int from = start == null ? 0 : Math.max(start, 0);
		if (from >= list.size()) {
			return Collections.emptyList();
		}
		int to = limit == null || limit <= 0 ? list.size() : (int) Math.min((long) from + limit, list.size());
		return new ArrayList<>(list.subList(from, to));
	}
}
