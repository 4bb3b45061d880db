/*
 * Looks up workflow components by id among three kinds of Spring beans: validators, variable
 * setters and data sources. Each lookup scans its list in injection order and returns the first
 * component with an equal id, or null if none matches.
 */
package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The workflow components known to the program: every Spring bean that is a validator, variable
 * setter or data source type, found by its id.
 */
@Component
public class WorkflowComponentRegistry {

	/**
	 * Not required, so when there is no bean of a kind the empty list stays and its lookups return
	 * null.
	 */
	@Autowired(required = false)
	private List<Validator> validators = Collections.emptyList();

	@Autowired(required = false)
	private List<VariableSetter> variableSetters = Collections.emptyList();

	@Autowired(required = false)
	private List<InvocableDataSource> dataSources = Collections.emptyList();

	public Validator getValidator(String id) {
		return find(validators, id);
	}

	public VariableSetter getVariableSetter(String id) {
		return find(variableSetters, id);
	}

	public InvocableDataSource getDataSource(String id) {
		return find(dataSources, id);
	}

	/**
	 * A copy, so callers cannot change the registry's list.
	 */
	public List<InvocableDataSource> getDataSources() {
		return new ArrayList<>(dataSources);
	}

	private static <T extends ComponentDefinition> T find(List<T> components, String id) {
		for (T component : components) {
			// The stored component's id is the receiver of equals, so a null argument matches
			// nothing.
			if (component.getId().equals(id)) {
				return component;
			}
		}
		return null;
	}
}
