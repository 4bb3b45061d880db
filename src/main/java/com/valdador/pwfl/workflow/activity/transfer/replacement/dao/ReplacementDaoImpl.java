/*
 * Hibernate storage for Replacement rules keyed by a Long id; all of its behaviour comes from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dao;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import org.springframework.stereotype.Repository;

@Repository
public class ReplacementDaoImpl extends HibernateEditableDao<Replacement, Long> implements ReplacementDao {
}
