/*
 * Hibernate-backed storage of process entities keyed by Long, offered to callers through
 * ProcessDao.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessDaoImpl extends HibernateEditableDao<ProcessEntity, Long> implements ProcessDao {
}
