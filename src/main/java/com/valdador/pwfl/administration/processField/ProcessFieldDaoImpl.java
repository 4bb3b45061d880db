/*
 * Hibernate implementation of ProcessFieldDao, taking every operation unchanged from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessFieldDaoImpl extends HibernateEditableDao<ProcessField, Long> implements ProcessFieldDao {
}
