package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reads the names and descriptions of configuration elements from their Hibernate entities. The entity and
 * property names are the constants of TranslatedConfigElementType.
 */
final class ConfigElements {

	private ConfigElements() {
	}

	// A kind whose entity is not mapped has no elements
	static boolean isMapped(SessionFactory sessionFactory, TranslatedConfigElementType type) {
		return sessionFactory.getMetamodel().getEntities().stream()
				.anyMatch(entity -> entity.getName().equals(type.getEntityName()));
	}

	/**
	 * Rows of id, name and (only where the kind has one) description of every element of the kind.
	 */
	static List<Object[]> readAll(Session session, TranslatedConfigElementType type) {
		String description = type.getProperty(TranslatedFieldType.DESCRIPTION);
		String hql = "select e.id, e." + type.getProperty(TranslatedFieldType.NAME)
				+ (description != null ? ", e." + description : "")
				+ " from " + type.getEntityName() + " e order by e.id";
		return session.createQuery(hql, Object[].class).list();
	}

	// The element's own text of the field, or null
	static String readField(Session session, TranslatedConfigElementType type, Long id, TranslatedFieldType fieldType) {
		String property = type.getProperty(fieldType);
		if (property == null) {
			return null;
		}
		Object value = session.createQuery("select e." + property + " from " + type.getEntityName() + " e where e.id = :id")
				.setParameter("id", id)
				.uniqueResult();
		return value != null ? value.toString() : null;
	}
}
