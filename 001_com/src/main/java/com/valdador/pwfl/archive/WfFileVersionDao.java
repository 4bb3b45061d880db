package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

@Repository
public class WfFileVersionDao extends HibernateArchiveDao<WfFileVersion, Long> {
}
