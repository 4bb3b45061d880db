package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassActionDao extends HibernateArchiveDao<DocumentClassAction, Long> {
}
