package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

@Repository
public class DirectoryDao extends HibernateArchiveDao<Directory, Long> {
}
