package com.valdador.pwfl.util;

import java.util.ArrayList;
import java.util.List;

import com.valdador.pwfl.search.CountedResult;

/**
 * Cuts one page out of a list that is already complete (and sorted) in memory. start is an offset into the list, not
 * a page number; a null start means 0 and a null limit means "up to the end". The total is always the size of the
 * whole list.
 */
public final class Paginator<T> {

	private final List<T> all;

	private Paginator(List<T> all) {
		this.all = all;
	}

	public static <T> Paginator<T> forAll(List<T> all) {
		return new Paginator<>(all);
	}

	// The page is a view of the whole list (List.subList), so it must not outlive changes to that list.
	public CountedResult<T> viewPageByOffset(Integer start, Integer limit) {
		return new CountedResult<>(all.size(), all.subList(from(start), to(start, limit)));
	}

	// The page is a copy of the entries.
	public CountedResult<T> pageByOffset(Integer start, Integer limit) {
		return new CountedResult<>(all.size(), new ArrayList<>(all.subList(from(start), to(start, limit))));
	}

	private int from(Integer start) {
		if (start == null || start < 0) {
			return 0;
		}
		return Math.min(start, all.size());
	}

	private int to(Integer start, Integer limit) {
		int from = from(start);
		if (limit == null) {
			return all.size();
		}
		return (int) Math.min((long) from + Math.max(limit, 0), all.size());
	}
}
