/*
 * Looks up the actions attached to document classes, building each query as a Hibernate criteria
 * and running it through the inherited finder or the injected DAO. Event types are turned into the
 * stored source name by ActionTable before filtering, and the two lookups by event type differ in
 * matching either a document class id or an action value.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.ActionTable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassActionFinder")
@Provides(DocumentClassActionFinder.class)
public class DocumentClassActionFinderImpl extends BaseFinderImpl<DocumentClassAction, Long, DocumentClassActionDao>
		implements DocumentClassActionFinder {

	@Autowired
	public void setDao(DocumentClassActionDao dao) {
		this.dao = dao;
	}

	@Override
	@Transactional
	public List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType) {
		String source = ActionTable.getSourceName(eventType);
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		dc.add(Restrictions.eq("source", source));
		// createCriteria moves dc onto a join to the action's documentClass, so the idEq below
		// restricts the document class id, not the action id.
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
		return dao.findByCriteria(dc);
	}

	@Transactional
	public List<DocumentClassAction> findByDocumentClass(Long dcId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		dc.add(Restrictions.eq("documentClass.id", dcId));
		return findByCriteria(dc);
	}

	@Override
	@Transactional
	public List<DocumentClassAction> findDocumentClassActionByProcessDefId(
			String procDefId,
			DocumentEventTypes eventType
	) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		// Matches actions whose value equals the process definition id and whose source fits the
		// event type, across all document classes.
		dc.add(Restrictions.eq("value", procDefId));
		dc.add(Restrictions.eq("source", ActionTable.getSourceName(eventType)));

		return findByCriteria(dc);
	}
}
