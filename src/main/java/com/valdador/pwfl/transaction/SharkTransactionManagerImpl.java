/*
 * Implements Spring's transaction life cycle for the engine. doBegin creates an
 * ExtendedSharkTransaction, wraps it in a Holder and binds it to the thread under this manager,
 * and the accessors read it back from there. A joining transaction finds the bound Holder and, on
 * failure, only marks it rollback-only. REQUIRES_NEW unbinds the Holder during suspension and
 * binds it again on resume. Commit finishes the engine transaction before the queued entities are
 * saved through TransactionWrapper; rollback empties the queue first, and cleanup unbinds and
 * releases the engine transaction.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceHolderSupport;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Binds one engine transaction (an ExtendedSharkTransaction) to the thread for each Spring
 * transaction. Inner transactions join the outer one; REQUIRES_NEW suspends it.
 */
@Component(SharkTransactionManagerImpl.BEAN_NAME)
public class SharkTransactionManagerImpl extends AbstractPlatformTransactionManager implements InternalSharkTransactionManager {

	private static final long serialVersionUID = 1L;

	public static final String BEAN_NAME = "sharkTransactionManager";

	private static final Logger log = LoggerFactory.getLogger(SharkTransactionManagerImpl.class);

	public SharkTransactionManagerImpl() {
		// With nesting disallowed, Spring refuses NESTED propagation instead of treating it as a
		// savepoint.
		setNestedTransactionAllowed(false);
	}

	@Override
	public ExtendedSharkTransaction getSharkTransaction() {
		// The resource key is this manager instance, so each manager bean has its own slot in the
		// thread's resources.
		Holder holder = (Holder) TransactionSynchronizationManager.getResource(this);
		if (holder == null) {
			throw new IllegalStateException("No engine transaction is active in this thread");
		}
		return holder.transaction;
	}

	@Override
	public UserTransaction getUserTransaction() {
		return getSharkTransaction();
	}

	@Override
	public boolean isSharkTransactionActive() {
		return TransactionSynchronizationManager.hasResource(this);
	}

	@Override
	protected Object doGetTransaction() {
		// The holder is null when the thread has no bound engine transaction; Spring reads that
		// through isExistingTransaction.
		return new TxObject((Holder) TransactionSynchronizationManager.getResource(this));
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		// A bound holder means the caller joins it, or suspends it for REQUIRES_NEW.
		return ((TxObject) transaction).holder != null;
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		ExtendedSharkTransaction sharkTransaction = new ExtendedSharkTransaction();
		try {
			// Setting read-only is an engine call that can fail, so its TransactionException is
			// turned into Spring's TransactionSystemException.
			if (definition.isReadOnly()) {
				sharkTransaction.setReadOnly(true);
			}
		} catch (TransactionException e) {
			throw new TransactionSystemException("Cannot begin an engine transaction", e);
		}
		Holder holder = new Holder(sharkTransaction);
		holder.setSynchronizedWithTransaction(true);
		((TxObject) transaction).holder = holder;
		// Spring calls doBegin only when nothing is bound, or after doSuspend has unbound the
		// outer holder, so this bind finds the slot free.
		TransactionSynchronizationManager.bindResource(this, holder);
	}

	@Override
	protected Object doSuspend(Object transaction) {
		((TxObject) transaction).holder = null;
		return TransactionSynchronizationManager.unbindResource(this);
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		TransactionSynchronizationManager.bindResource(this, suspendedResources);
	}

	/** Commits the engine work, then saves the queued entities with Hibernate. */
	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		// Spring runs doCommit only for the transaction that began the holder, so joined
		// participants never commit the engine work themselves.
		ExtendedSharkTransaction sharkTransaction = ((TxObject) status.getTransaction()).holder.transaction;
		try {
			// If the engine commit throws, nothing below runs and no entity is saved.
			sharkTransaction.commit();
		} catch (TransactionException e) {
			throw new TransactionSystemException("Cannot commit the engine transaction", e);
		}
		// The copy keeps the entities for the save, while the queue itself is emptied before the
		// save starts.
		List<Object> entities = new ArrayList<>(sharkTransaction.getAllEntities());
		sharkTransaction.getAllEntities().clear();
		if (!entities.isEmpty()) {
			// The cast picks the void overload of doInHibernateTransaction for the lambda; the
			// save joins a Hibernate transaction if one is already active.
			TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> entities.forEach(session::save));
		}
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		ExtendedSharkTransaction sharkTransaction = ((TxObject) status.getTransaction()).holder.transaction;
		// The queue is emptied before the engine rollback, so the entities are dropped even if
		// that rollback throws.
		sharkTransaction.getAllEntities().clear();
		try {
			sharkTransaction.rollback();
		} catch (TransactionException e) {
			throw new TransactionSystemException("Cannot roll back the engine transaction", e);
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		((TxObject) status.getTransaction()).holder.setRollbackOnly();
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		TxObject txObject = (TxObject) transaction;
		// The thread's slot is freed before release, so a failing release cannot leave a stale
		// holder bound.
		TransactionSynchronizationManager.unbindResourceIfPossible(this);
		try {
			txObject.holder.transaction.release();
		} catch (TransactionException e) {
			// A release failure is only logged, so cleanup finishes and the holder is still reset.
			log.error("Cannot release the engine transaction", e);
		}
		txObject.holder.clear();
	}

	private static final class Holder extends ResourceHolderSupport {
		private final ExtendedSharkTransaction transaction;

		private Holder(ExtendedSharkTransaction transaction) {
			this.transaction = transaction;
		}
	}

	private static final class TxObject implements SmartTransactionObject {
		private Holder holder;

		private TxObject(Holder holder) {
			this.holder = holder;
		}

		@Override
		public boolean isRollbackOnly() {
			// Without a holder there is nothing that can be marked rollback-only.
			return holder != null && holder.isRollbackOnly();
		}

		@Override
		public void flush() {
		}
	}
}
