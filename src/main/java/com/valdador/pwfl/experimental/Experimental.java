package com.valdador.pwfl.experimental;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;

import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether an experimental feature is switched on. Each feature has a BOOLEAN system parameter
 * (category "experimental", key EXPERIMENTAL_&lt;FEATURE&gt;), stored as false at start when
 * missing and changed on the system parameters screen.
 */
@Component
public class Experimental {

	private static final Logger log = LoggerFactory.getLogger(Experimental.class);

	private static final String CATEGORY = "experimental";

	@Autowired
	private SystemParameterService parameterService;

	@PostConstruct
	public void registerFeatures() {
		for (ExperimentalFeature feature : ExperimentalFeature.values()) {
			try {
				if (parameterService.getParameter(feature.getParameterKey()) == null) {
					SystemParameter parameter = new SystemParameter(new Category(CATEGORY), ParameterType.BOOLEAN,
							feature.getParameterKey());
					parameter.setRemovable(false);
					parameter.setValue(Boolean.FALSE.toString());
					parameterService.create(parameter);
				}
			} catch (SystemParameterAlreadyExists ex) {
				log.debug(ex.getMessage());
			} catch (RuntimeException ex) {
				// a feature whose parameter is missing reads as off
				log.error("Cannot store the parameter of experimental feature " + feature, ex);
			}
		}
	}

	public boolean hasFeature(ExperimentalFeature feature) {
		SystemParameter parameter = parameterService.getParameter(feature.getParameterKey());
		return parameter != null && Boolean.TRUE.equals(parameter.getValue());
	}

	/**
	 * By feature name, ignoring case; an unknown name is off.
	 */
	public boolean hasFeature(String featureId) {
		return Arrays.stream(ExperimentalFeature.values())
				.filter(feature -> feature.name().equalsIgnoreCase(featureId))
				.findFirst()
				.map(this::hasFeature)
				.orElse(false);
	}
}
