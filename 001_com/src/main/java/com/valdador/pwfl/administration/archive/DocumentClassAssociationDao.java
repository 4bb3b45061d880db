package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.HibernateArchiveDao;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassAssociationDao extends HibernateArchiveDao<DocumentClassAssociation, Long> {
}
