package com.talrarex.database.files;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Records of opened files (pm_opened_files).
 */
public final class OpenedFilesManager {

	private OpenedFilesManager() {
	}

	/** The record of the file opened by the user in the session; null when there is none. */
	public static OpenedFile isOpen(Long fileId, String username, String sessionId) {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<OpenedFile>) session -> session
				.createQuery("from OpenedFile where fileId = :fileId and username = :username and sessionId = :sessionId", OpenedFile.class)
				.setParameter("fileId", fileId)
				.setParameter("username", username)
				.setParameter("sessionId", sessionId)
				.setMaxResults(1)
				.uniqueResult());
	}

	public static void save(OpenedFile openedFile) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.save(openedFile);
		});
	}

	public static void update(OpenedFile openedFile) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.merge(openedFile);
		});
	}
}
