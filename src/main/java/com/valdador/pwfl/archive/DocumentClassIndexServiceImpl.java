/*
 * Looks up the indexes that belong to one document class, by default ordered by orderId ascending.
 * The criteria query sorts on the index itself, then joins to its documentClass to match the id.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassIndexService")
@Provides(DocumentClassIndexFinder.class)
public class DocumentClassIndexServiceImpl extends BaseFinderImpl<DocumentClassIndex, Long, DocumentClassIndexDao> implements DocumentClassIndexFinder {

	@Autowired
	public void setDao(DocumentClassIndexDao dao) {
		this.dao = dao;
	}
	
	@Transactional
	@Override
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId) {
		Sorter sorter = new Sorter("orderId", SortDirection.ASC);
		return findByDocumentClass(docClassId, sorter);
	}
	
	/**
	 * A null sorter leaves the order to the database.
	 */
	@Transactional
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		if( sorter != null ) {
			if( sorter.getDirection() == SortDirection.ASC ) {
				dc.addOrder( Order.asc(sorter.getProperty() ) );
			} else {
				dc.addOrder( Order.desc(sorter.getProperty() ) );
			}
		}
		// The order is added before this switch, so its property refers to DocumentClassIndex.
		// From here on, restrictions apply to the joined documentClass.
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
		// Removes repeated root rows that the join can produce, so each index appears once.
		dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return dao.findByCriteria(dc);
	}

}
