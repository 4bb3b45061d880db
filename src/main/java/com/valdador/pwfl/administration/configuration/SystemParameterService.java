package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and changes the stored system parameters.
 */
@Service
@Transactional
public class SystemParameterService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * The parameter with this key, or null.
	 */
	@Transactional(readOnly = true)
	public SystemParameter getParameter(String key) {
		return session().createQuery("from SystemParameter p where p.key = :key", SystemParameter.class)
				.setParameter("key", key)
				.uniqueResult();
	}

	/**
	 * Stores a new parameter with its combo values. Its category is looked up by key and created
	 * when none exists.
	 */
	public void create(SystemParameter parameter) throws SystemParameterAlreadyExists {
		if (getParameter(parameter.getKey()) != null) {
			throw new SystemParameterAlreadyExists(parameter.getKey());
		}
		parameter.setCategory(getOrCreateCategory(parameter.getCategory().getKey()));
		parameter.setComboValues(parameter.getComboValues());
		session().persist(parameter);
	}

	/**
	 * Sets the value from its text form. Returns false when the value stays the same. A changed
	 * parameter that needs a restart is marked as waiting for it. The given object gets the new
	 * value too.
	 */
	public boolean updateValue(String value, SystemParameter parameter) {
		SystemParameter stored = load(parameter);
		SystemParameter probe = new SystemParameter(stored.getCategory(), stored.getParameterType(), stored.getKey());
		probe.setValue(value);
		if (Objects.equals(probe.getValue(), stored.getValue())) {
			return false;
		}
		stored.setValueString(probe.getValueString());
		if (DefinedSystemParameter.doesNeedRestart(stored.getKey())) {
			stored.setWaitingForRestart(true);
		}
		copyState(stored, parameter);
		return true;
	}

	/**
	 * Replaces the options of a COMBOBOX parameter. Returns false when the option texts stay the
	 * same. A value that is no longer an option becomes the first option. The given object gets
	 * the new state too.
	 */
	public boolean updateComboValues(SystemParameter parameter, List<ComboValue> comboValues) {
		SystemParameter stored = load(parameter);
		List<String> newValues = comboValues.stream().map(ComboValue::getValue).collect(Collectors.toList());
		if (texts(stored.getComboValues()).equals(newValues)) {
			return false;
		}
		stored.setComboValues(newValues.stream()
				.map(value -> new ComboValue(stored, value))
				.collect(Collectors.toList()));
		if (!newValues.contains(stored.getValueString())) {
			stored.setValueString(newValues.isEmpty() ? null : newValues.get(0));
		}
		session().flush();
		copyState(stored, parameter);
		return true;
	}

	/**
	 * Saves a changed parameter.
	 */
	public void update(SystemParameter parameter) {
		session().merge(parameter);
	}

	/**
	 * Removes the parameter, and its category when that is left empty.
	 */
	public void delete(String key) throws SystemParameterNotExists {
		SystemParameter parameter = getParameter(key);
		if (parameter == null) {
			throw new SystemParameterNotExists(key);
		}
		Category category = parameter.getCategory();
		session().delete(parameter);
		session().flush();
		Long left = session().createQuery("select count(p) from SystemParameter p where p.category = :category", Long.class)
				.setParameter("category", category)
				.uniqueResult();
		if (left == 0) {
			session().delete(category);
		}
	}

	/**
	 * Clears the waiting-for-restart marks; called once at start.
	 */
	public void clearWaitingForRestart() {
		session().createQuery("update SystemParameter p set p.waitingForRestart = false where p.waitingForRestart = true")
				.executeUpdate();
	}

	private Category getOrCreateCategory(String key) {
		Category category = session().createQuery("from SystemParameterCategory c where c.key = :key", Category.class)
				.setParameter("key", key)
				.uniqueResult();
		if (category == null) {
			category = new Category(key);
			session().persist(category);
		}
		return category;
	}

	private SystemParameter load(SystemParameter parameter) {
		if (parameter.getId() != null) {
			SystemParameter stored = session().get(SystemParameter.class, parameter.getId());
			if (stored != null) {
				return stored;
			}
		}
		throw new IllegalArgumentException("System parameter is not stored: " + parameter.getKey());
	}

	private static List<String> texts(List<ComboValue> comboValues) {
		return comboValues.stream().map(ComboValue::getValue).collect(Collectors.toList());
	}

	// mirrors the stored state on a detached copy that the caller holds
	private static void copyState(SystemParameter stored, SystemParameter parameter) {
		if (stored == parameter) {
			return;
		}
		parameter.setValueString(stored.getValueString());
		parameter.setWaitingForRestart(stored.isWaitingForRestart());
		parameter.getComboValues().clear();
		parameter.getComboValues().addAll(stored.getComboValues());
	}
}
