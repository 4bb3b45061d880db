package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import org.springframework.stereotype.Service;

/**
 * The component records of stored tasks.
 */
@Service
public class ScheduledTaskComponentService {

	/**
	 * The component record of the task; null when it has none.
	 */
	public ScheduledTaskComponentEntity findByScheduledTaskId(Long scheduledTaskId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.createQuery("from ScheduledTaskComponentEntity where scheduledTaskId = :taskId order by id",
					ScheduledTaskComponentEntity.class).setParameter("taskId", scheduledTaskId).setMaxResults(1)
					.uniqueResult();
		});
	}
}
