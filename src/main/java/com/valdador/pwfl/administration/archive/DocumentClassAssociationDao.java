/*
 * Hibernate DAO for DocumentClassAssociation rows keyed by Long, inheriting all behaviour from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.support.HibernateEditableDao;


import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassAssociationDao extends HibernateEditableDao<DocumentClassAssociation, Long> {
}
