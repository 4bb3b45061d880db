package com.talrarex.database.notifications;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Storage of the notification configurations, one per process definition and language.
 */
public class NotificationConfigurationDAO {

	// the languages the application has texts in
	private static final String[] LANGUAGES = { "pl", "en" };

	@SuppressWarnings("unchecked")
	public static List<NotificationConfiguration> get(String processDefId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return new ArrayList<NotificationConfiguration>(session.createQuery(
					"from NotificationConfiguration where processDefId = :processDefId order by lang")
					.setParameter("processDefId", processDefId).list());
		});
	}

	/**
	 * Stores empty configurations of the process for the languages it has none in, so that the grid can update them
	 * by id; gives all configurations of the process.
	 */
	public static List<NotificationConfiguration> createEmptyConfiguration(String processDefId) {
		List<NotificationConfiguration> configurations = get(processDefId);
		for (NotificationConfiguration configuration : addMissingNotificationLocales(configurations, processDefId)) {
			save(configuration);
			configurations.add(configuration);
		}
		return configurations;
	}

	/**
	 * New (unsaved) configurations of the process for the languages that the given ones lack.
	 */
	public static List<NotificationConfiguration> addMissingNotificationLocales(
			List<NotificationConfiguration> configurations, String processDefId) {
		Set<String> present = new HashSet<>();
		for (NotificationConfiguration configuration : configurations) {
			present.add(configuration.getLang());
		}
		List<NotificationConfiguration> missing = new ArrayList<>();
		for (String lang : LANGUAGES) {
			if (!present.contains(lang)) {
				missing.add(new NotificationConfiguration(processDefId, lang));
			}
		}
		return missing;
	}

	public static void save(NotificationConfiguration configuration) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			if (configuration.getId() == null) {
				session.save(configuration);
			} else {
				session.merge(configuration);
			}
		});
	}

	public static void delete(long id) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			NotificationConfiguration configuration = session.get(NotificationConfiguration.class, id);
			if (configuration != null) {
				session.delete(configuration);
			}
		});
	}
}
