/*
 * Looks up documents, each a row of a class's index table tied to its file, by row id, file id,
 * index filters, or their link to a process and its activities.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;
import java.util.Map;

/**
 * Lookups of documents (rows of the index tables pm_idx000<docClassId> with their newest file).
 */
public interface DocumentFinder {

	/**
	 * documentId is the row id in the class's index table, not a file id.
	 */
	WfDocument getDocument(Long documentId, Long documentClassId);

	WfDocument findByFileId(Long fileId, Long documentClassId);

	/**
	 * Returns the match only when exactly one document fits the filters, else null.
	 */
	WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilters);

	CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	/**
	 * Each map entry pairs an index id with a value and becomes a SimpleIndexFilter.
	 */
	CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins);

	List<WfDocument> getDocumentsFromProcess(String processId, String... joins);

	List<WfDocument> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins);

	/**
	 * Documents of every currently opened activity of the process, each file listed once.
	 */
	List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins);

	/** Documents whose expiry date has passed. */
	List<WfDocument> findExpiredDocuments();

	/** As findByIndexes, empty when the user may not read the class. */
	CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);
}
