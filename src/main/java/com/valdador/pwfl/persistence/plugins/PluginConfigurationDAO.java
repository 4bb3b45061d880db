package com.valdador.pwfl.persistence.plugins;

import com.talrarex.database.plugin.PluginConfiguration;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.hibernate.query.Query;

/**
 * The installed plugins as kept in pm_plugins.
 */
public class PluginConfigurationDAO {

	/**
	 * @param first the index of the first plugin
	 * @param max the most plugins to return, 0 for all
	 * @return the plugins ordered by name
	 */
	public static List<PluginConfiguration> getPlugins(int first, int max) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			Query<PluginConfiguration> query = session.createQuery("from " + PluginConfiguration.class.getName() + " order by name, key",
					PluginConfiguration.class);
			query.setFirstResult(first);
			if (max > 0) {
				query.setMaxResults(max);
			}
			return query.list();
		});
	}

	/**
	 * Adds the plugin, or updates its name and description when its key is already there.
	 */
	public static void save(String key, String name, String description) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			PluginConfiguration configuration = session
					.createQuery("from " + PluginConfiguration.class.getName() + " where key = :key", PluginConfiguration.class)
					.setParameter("key", key).setMaxResults(1).uniqueResult();
			if (configuration == null) {
				configuration = new PluginConfiguration();
				configuration.setKey(key);
			}
			configuration.setName(name);
			configuration.setDescription(description);
			session.saveOrUpdate(configuration);
		});
	}

	public static void delete(String key) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.createQuery("delete from " + PluginConfiguration.class.getName() + " where key = :key")
					.setParameter("key", key).executeUpdate();
		});
	}
}
