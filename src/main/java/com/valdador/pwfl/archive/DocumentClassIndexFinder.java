/*
 * Read access to document class indexes, with paging done in memory over the sorted list of a
 * class's indexes.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read access to the indexes of document classes.
 */
public interface DocumentClassIndexFinder extends BaseFinder<DocumentClassIndex, Long> {

	List<DocumentClassIndex> findByDocumentClass(Long docClassId);

	List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter);

	/** A page (start, limit; null for all) of the class's indexes ordered by sortBy, with their count. */
	@Transactional
	default CountedResult<DocumentClassIndex> findByDocumentClass(Long docClassId, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection) {
		// A blank sortBy leaves the order to the finder; a missing direction means ascending.
		Sorter sorter = StringUtils.isBlank(sortBy) ? null
				: new Sorter(sortBy, sortDirection == null ? SortDirection.ASC : sortDirection);
		List<DocumentClassIndex> all = findByDocumentClass(docClassId, sorter);
		// For 10 indexes, start 8 and limit 5 give from 8 and to 10, so two indexes with a count
		// of 10; a negative start counts as 0, a start past the end gives an empty page, and a
		// null or non-positive limit takes the rest.
		int from = start == null ? 0 : Math.min(Math.max(start, 0), all.size());
		int to = limit == null || limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
		return new CountedResult<>((long) all.size(), all.subList(from, to));
	}

	@Transactional
	default DocumentClassIndex findById(Long id) {
		return get(id);
	}
}
