/*
 * Hibernate-backed storage of ProcessData rows keyed by Long, with all behaviour inherited from
 * HibernateEditableDao and exposed through ProcessDataDao.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDataDaoImpl extends HibernateEditableDao<ProcessData, Long> implements ProcessDataDao {
}
