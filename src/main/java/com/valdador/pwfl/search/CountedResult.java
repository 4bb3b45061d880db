package com.valdador.pwfl.search;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a result list together with the number of entries of the whole list. Serialized to JSON as
 * {"total": ..., "data": [...]}.
 */
@Getter
@Setter
public class CountedResult<T> {

	private long total;
	private List<T> data = new ArrayList<>();

	// An empty result: total 0 and an empty page.
	public CountedResult() {
	}

	public CountedResult(long total, List<T> data) {
		this.total = total;
		this.data = data;
	}
}
