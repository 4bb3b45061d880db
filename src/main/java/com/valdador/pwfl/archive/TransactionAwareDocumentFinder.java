/*
 * Exposes DocumentFinder as one service that forwards every call, with its arguments unchanged, to
 * whatever finder delegate() returns. The candidates are the finder named documentFinder and the
 * one named sharkDocumentFinder. Both are handed, together with the shark transaction manager, to
 * the TransactionDelegateService base in afterPropertiesSet, and that base class makes the choice
 * between them. No method here adds filtering, conversion or error handling of its own.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(DocumentFinder.class)
public class TransactionAwareDocumentFinder extends TransactionDelegateService<DocumentFinder> implements
		DocumentFinder, InitializingBean {

	@Autowired
	@Qualifier("documentFinder")
	private DocumentFinder hibernate;

	@Autowired
	@Qualifier("sharkDocumentFinder")
	private DocumentFinder shark;

	@Autowired
	private SharkTransactionManager transactionManager;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring runs this only after all three fields are injected. The arguments go in the order
		// Hibernate finder, shark finder, transaction manager.
		setProperties(hibernate, shark, transactionManager);
	}

	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return delegate().getDocument(documentId, documentClassId);
	}

	@Override
	public WfDocument findByFileId(Long fileId, Long documentClassId) {
		return delegate().findByFileId(fileId, documentClassId);
	}

	@Override
	public WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilters) {
		return delegate().findOneByIndexes(documentClassId, indexFilters);
	}

	@Override
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		// The two findByIndexes overloads differ only in how the criteria arrive: as IndexFilter
		// objects or as a map keyed by Long. Paging, sorters and joins pass straight through, and
		// the same holds for the two findByIndexesForUser overloads.
		return delegate().findByIndexes(documentClassId, indexFilters, sorters, start, limit, joins);
	}

	@Override
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		return delegate().findByIndexes(documentClassId, indexes, sorters, start, limit, joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromActivity(final String processId, final String activityId, final String... joins) {
		// When the shark finder is the delegate, activity and process lookups also merge entries
		// of the current shark transaction into the stored files.
		return delegate().getDocumentsFromActivity(processId, activityId, joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromProcess(final String processId, final String... joins) {
		return delegate().getDocumentsFromProcess(processId, joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromProcessAndClass(final String processId, final String docClassName, final String... joins) {
		return delegate().getDocumentsFromProcessAndClass(processId, docClassName, joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromOpenedActivities(String processId, final String... joins) {
		return delegate().getDocumentsFromOpenedActivities(processId, joins);
	}


	@Override
	public List<WfDocument> findExpiredDocuments() {
		return delegate().findExpiredDocuments();
	}

	@Override
	public CountedResult<WfDocument> findByIndexesForUser(
			String username, Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		return delegate().findByIndexesForUser(username, documentClassId, indexFilters, sorters, start, limit, joins);
	}

	@Override
	public CountedResult<WfDocument> findByIndexesForUser(
			String username, Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		return delegate().findByIndexesForUser(username, documentClassId, indexes, sorters, start, limit, joins);
	}

}
