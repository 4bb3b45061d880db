package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

@Repository
public class WfFileDao extends HibernateArchiveDao<WfFile, Long> {
}
