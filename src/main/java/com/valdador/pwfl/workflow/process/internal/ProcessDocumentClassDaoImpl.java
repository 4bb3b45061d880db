/*
 * Hibernate-backed storage of the links between process definitions and document classes, with all
 * behaviour inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDocumentClassDaoImpl extends HibernateEditableDao<ProcessDocumentClass, Long>
		implements ProcessDocumentClassDao {
}
