/*
 * Runs a subclass's work inside a Spring TransactionTemplate transaction by handing it the
 * Hibernate session of that transaction.
 */
package com.talrarex.database;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * A TransactionTemplate callback that gets the Hibernate session bound to the template's transaction.
 */
public abstract class SessionAwareTransactionCallbackWithoutResult extends TransactionCallbackWithoutResult {

	@Override
	protected void doInTransactionWithoutResult(TransactionStatus status) {
		// The SessionFactory is looked up in the Spring context on each call, and
		// getCurrentSession returns the session bound to the running transaction.
		doWithSession(SpringContext.getBean(SessionFactory.class).getCurrentSession());
	}

	public abstract void doWithSession(Session session);
}
