/*
 * Adds writes to the inherited finder: save, update, merge and delete each forward to the DAO set
 * through setDao, inside the transaction of the class-level @Transactional.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

/**
 * A finder that also saves, updates and deletes through its DAO.
 */
@Transactional
public abstract class EditableServiceImpl<T, ID extends Serializable, D extends EditableDao<T, ID>> extends BaseFinderImpl<T, ID, D> {

	public ID save(T entity) {
		return dao.save(entity);
	}

	public void update(T entity) {
		dao.update(entity);
	}

	public T merge(T entity) {
		return dao.merge(entity);
	}

	public void delete(T entity) {
		dao.delete(entity);
	}
}
