/*
 * Hibernate access to operation panels: it finds the panel a user should see, searches panel
 * elements by example and deletes one element by id. Methods without a Session run their work
 * through TransactionWrapper. The Session overload of getFirstOperationPanelForUser runs inside a
 * caller's session, so it can be combined with other work.
 */
package com.talrarex.database.operationPanel;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Example;

/**
 * Reading and removing operation panels and their elements.
 */
public class OperationPanelMethods {

	/**
	 * Wraps the session-taking overload in a TransactionWrapper transaction.
	 */
	public static OperationPanelTable getFirstOperationPanelForUser(String userName) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return getFirstOperationPanelForUser(session, userName);
		});
	}

	/**
	 * The user's own panel, else the first panel of one of the user's groups; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static OperationPanelTable getFirstOperationPanelForUser(Session session, String userName) {
		// Own panels are rows whose isGroup is null or anything other than 'true'. Ordering by id
		// makes the lowest id win when a user has several.
		List<OperationPanelTable> own = session.createQuery("from OperationPanelTable where userId = :user and "
				+ "(isGroup is null or isGroup <> 'true') order by id").setParameter("user", userName).list();
		if (!own.isEmpty()) {
			return own.get(0);
		}
		// Native SQL over the group tables maps the login name to the names of the user's groups,
		// which group panels store in userId.
		List<String> groups = session.createNativeQuery("select g.name from grouptable g join groupuser gu on "
				+ "gu.groupid = g.objectid join usertable u on u.objectid = gu.userid where u.userid = :user")
				.setParameter("user", userName).list();
		// Returning here avoids binding an empty list to the IN parameter of the next query.
		if (groups.isEmpty()) {
			return null;
		}
		List<OperationPanelTable> ofGroups = session.createQuery("from OperationPanelTable where isGroup = 'true' "
				+ "and userId in (:groups) order by id").setParameterList("groups", groups).list();
		return ofGroups.isEmpty() ? null : ofGroups.get(0);
	}

	/**
	 * The elements whose set properties equal those of the example.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static List<OperationPanelParametersTable> getOperationPanelParametersByExample(
			OperationPanelParametersTable example) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Example.create leaves null properties out of the match, so an example with only
			// panelId set returns every element of that panel. The result is copied into a plain
			// ArrayList.
			return new ArrayList<OperationPanelParametersTable>(session
					.createCriteria(OperationPanelParametersTable.class).add(Example.create(example)).list());
		});
	}

	public static void deleteOperationPanelParameters(Long id) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// An id with no row is ignored rather than treated as an error.
			OperationPanelParametersTable parameter = session.get(OperationPanelParametersTable.class, id);
			if (parameter != null) {
				session.delete(parameter);
			}
		});
	}
}
