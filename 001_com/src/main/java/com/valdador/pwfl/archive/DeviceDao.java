package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

@Repository
public class DeviceDao extends HibernateArchiveDao<Device, Long> {
}
