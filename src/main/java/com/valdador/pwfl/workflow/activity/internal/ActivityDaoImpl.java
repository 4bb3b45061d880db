/*
 * Hibernate-backed ActivityDao: all reading and editing of ActivityEntity by Long key comes from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;

import org.springframework.stereotype.Repository;

@Repository
public class ActivityDaoImpl extends HibernateEditableDao<ActivityEntity, Long> implements ActivityDao {
}
