package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.io.Serializable;

/**
 * The archive DAOs' base: the common Hibernate DAO.
 */
public abstract class HibernateArchiveDao<T, ID extends Serializable> extends HibernateEditableDao<T, ID> {
}
