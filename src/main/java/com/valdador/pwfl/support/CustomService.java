package com.valdador.pwfl.support;

import java.io.Serializable;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reading and writing any entity type that has no service of its own, in the current transaction.
 */
public class CustomService<T, ID extends Serializable> extends HibernateEditableDao<T, ID> {

	public CustomService(Class<T> type, SessionFactory sessionFactory) {
		super(type, sessionFactory);
	}

	@Override
	public Session getSession() {
		return super.getSession();
	}
}
