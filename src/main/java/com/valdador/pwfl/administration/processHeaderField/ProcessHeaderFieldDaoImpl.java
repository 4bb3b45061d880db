/*
 * Hibernate DAO for process header fields; all of its behaviour comes from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessHeaderFieldDaoImpl extends HibernateEditableDao<ProcessHeaderField, Long> implements ProcessHeaderFieldDao {
}
