/*
 * Mutable holder for one placed component, filled either by the setters or by the id-and-flag
 * constructor. Its parameters are kept by id in insertion order.
 */
package com.valdador.pwfl.workflow.component.declaration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component placed in a process model: the component id, its declared parameters, an optional
 * condition and the inactive flag.
 */
public class ComponentDeclaration {

	private String id;
	private boolean inactive;
	private ConditionDeclaration condition;
	private Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();

	public ComponentDeclaration() {
	}

	public ComponentDeclaration(String id, boolean inactive) {
		this.id = id;
		this.inactive = inactive;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isInactive() {
		return inactive;
	}

	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	public ConditionDeclaration getCondition() {
		return condition;
	}

	public void setCondition(ConditionDeclaration condition) {
		this.condition = condition;
	}

	/**
	 * Null when the component declares no parameter with that id.
	 */
	public ParameterDeclaration getParameter(String id) {
		return parameters.get(id);
	}

	/**
	 * The live map, so entries put into it are kept.
	 */
	public Map<String, ParameterDeclaration> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, ParameterDeclaration> parameters) {
		// Copies the given map, so later changes to it do not show here; null leaves an empty map.
		this.parameters = parameters != null ? new LinkedHashMap<>(parameters)
				: new LinkedHashMap<String, ParameterDeclaration>();
	}
}
