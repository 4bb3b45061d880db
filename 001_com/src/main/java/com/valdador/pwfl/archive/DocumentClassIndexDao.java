package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassIndexDao extends HibernateArchiveDao<DocumentClassIndex, Long> {
}
