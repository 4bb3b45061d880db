package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read access to the actions of document classes.
 */
public interface DocumentClassActionFinder extends BaseFinder<DocumentClassAction, Long> {

	List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType);

	List<DocumentClassAction> findByDocumentClass(Long dcId);

	List<DocumentClassAction> findDocumentClassActionByProcessDefId(String procDefId, DocumentEventTypes eventType);

	<R> List<R> findByCriteria(DetachedCriteria dc);

	/** The actions of the class with the named associations loaded. */
	@Transactional
	default List<DocumentClassAction> findByDocumentClass(Long dcId, String... joins) {
		List<DocumentClassAction> actions = findByDocumentClass(dcId);
		for (DocumentClassAction action : actions) {
			JoinInitializer.initialize(action, joins);
		}
		return actions;
	}

	/** The first action that the criteria match, or null. */
	@Transactional
	default DocumentClassAction findOne(DetachedCriteria dc) {
		List<DocumentClassAction> list = findByCriteria(dc);
		return list.isEmpty() ? null : list.get(0);
	}
}
