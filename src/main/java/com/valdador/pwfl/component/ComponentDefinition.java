package com.valdador.pwfl.component;

import java.util.List;

/**
 * A component that can be declared in a process model: its id, name and parameters.
 */
public interface ComponentDefinition {

	String getId();

	String getName();

	String getDescription();

	List<ParameterDefinition<?>> getParameters();
}
