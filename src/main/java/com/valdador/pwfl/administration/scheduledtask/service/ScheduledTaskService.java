package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.PeriodicTaskResolver;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Adding and removing stored tasks together with their plan in the scheduler.
 */
@Service
public class ScheduledTaskService {

	@Autowired
	private ConfigElementTranslationsCache configElementTranslationsCache;

	/**
	 * Stores the task with its parameters and plans it when it is active.
	 */
	public void addScheduledTask(ScheduledTasksTable task) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			session.save(task);
		});
		if (Boolean.TRUE.equals(task.getIs_active())) {
			ScheduledTasksManager.getInstance().getScheduler().schedule(PeriodicTaskResolver.getInstance(task));
		}
	}

	/**
	 * Drops the plan of the task and deletes it with its parameters, run history and component record.
	 */
	public void deleteScheduledTask(Long id) {
		ScheduledTasksManager.getInstance().getScheduler().delete(id);
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			session.createQuery("delete from ScheduledTaskHistory h where h.task.id = :id").setParameter("id", id)
					.executeUpdate();
			session.createQuery("delete from ScheduledTaskComponentEntity c where c.scheduledTaskId = :id")
					.setParameter("id", id).executeUpdate();
			ScheduledTasksTable task = session.get(ScheduledTasksTable.class, id);
			if (task != null) {
				session.delete(task);
			}
		});
	}

	/**
	 * The field of the category in the user's language (its stored text when it has no translation).
	 */
	public String getScheduledTaskCategoryTranslation(Long categoryId, TranslatedFieldType fieldType) {
		return configElementTranslationsCache.getTranslation(TranslatedConfigElementType.SCHEDULED_TASK_CATEGORY,
				categoryId, fieldType, LocaleContextHolder.getLocale());
	}
}
