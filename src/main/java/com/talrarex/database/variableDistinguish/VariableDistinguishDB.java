/*
 * Hibernate storage for VariableDistinguishTable rows, which set how a search view highlights
 * variable values; each call runs in a TransactionWrapper transaction.
 */
package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage of the variable highlights of search views.
 */
public class VariableDistinguishDB {

	public static long addVariableDistinguish(VariableDistinguishTable distinction) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Returns the generated identity; converting through Number avoids depending on the
			// exact id type that save returns.
			return ((Number) session.save(distinction)).longValue();
		});
	}

	public static void changeVariableDistinguish(VariableDistinguishTable distinction) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// merge copies the detached object's state onto the stored row, or inserts it when it
			// has no id.
			session.merge(distinction);
		});
	}

	public static void deleteVariableDistinguish(VariableDistinguishTable distinction) {
		// A null argument is ignored.
		if (distinction == null) {
			return;
		}
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// delete needs an entity managed by this session, so a detached object is merged into
			// the session first.
			session.delete(session.contains(distinction) ? distinction : session.merge(distinction));
		});
	}

	@SuppressWarnings("unchecked")
	public static List<VariableDistinguishTable> getAllVariablesDistinguish(String viewId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Ordering by id returns the highlights in the order they were inserted.
			return new ArrayList<VariableDistinguishTable>(session.createQuery("from VariableDistinguishTable where "
					+ "viewId = :viewId order by id").setParameter("viewId", viewId).list());
		});
	}

	public static VariableDistinguishTable getVariablesDistinguishById(Long id) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.get(VariableDistinguishTable.class, id);
		});
	}
}
