package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.context.annotation.Lazy;

/**
 * Typed values of the defined system parameters: the stored value, or the default when the
 * parameter is not stored or has no value.
 */
@Component
@Lazy(false)
public class SystemPropertiesBean {

	private static final Logger log = LoggerFactory.getLogger(SystemPropertiesBean.class);

	@Autowired
	private SystemParameterService parameterService;

	/**
	 * Stores each defined parameter that is missing, with its default, and clears the
	 * waiting-for-restart marks, since the application has just started.
	 */
	@PostConstruct
	public void registerDefinedParameters() {
		try {
			for (DefinedSystemParameter defined : DefinedSystemParameter.values()) {
				if (parameterService.getParameter(defined.getKey()) == null) {
					register(defined);
				}
			}
			parameterService.clearWaitingForRestart();
		} catch (RuntimeException ex) {
			// reads fall back to the defaults, so a failure here does not stop the start
			log.error("Cannot store the defined system parameters", ex);
		}
	}

	private void register(DefinedSystemParameter defined) {
		SystemParameter parameter = new SystemParameter(new Category(defined.getCategory()), defined.getType(), defined.getKey());
		parameter.setRemovable(false);
		parameter.setHidden(defined.isHidden());
		parameter.setValue(defined.getDefaultValue());
		defined.getComboValues().forEach(value -> parameter.getComboValues().add(new ComboValue(parameter, value)));
		try {
			parameterService.create(parameter);
			log.info("System parameter {} stored with its default value", defined.getKey());
		} catch (SystemParameterAlreadyExists ex) {
			log.debug(ex.getMessage());
		}
	}

	public Boolean getBoolean(DefinedSystemParameter parameter) {
		Object value = getValue(parameter);
		if (value == null) {
			return Boolean.FALSE;
		}
		return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
	}

	public Long getLong(DefinedSystemParameter parameter) {
		Object value = getValue(parameter);
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public String getString(DefinedSystemParameter parameter) {
		Object value = getValue(parameter);
		return value == null ? null : value.toString();
	}

	/**
	 * The decrypted password.
	 */
	public String getPassword(DefinedSystemParameter parameter) {
		return getString(parameter);
	}

	private Object getValue(DefinedSystemParameter defined) {
		SystemParameter parameter = parameterService.getParameter(defined.getKey());
		Object value = parameter != null ? parameter.getValue() : null;
		if (value == null) {
			value = defined.getType().parse(defined.getType().normalize(defined.getDefaultValue()));
		}
		return value;
	}
}
