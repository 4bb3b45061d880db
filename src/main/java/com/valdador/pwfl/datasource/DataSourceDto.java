/*
 * Read-only view that joins a declaration's JSON view with its instance's input and output
 * parameters, each converted to a ParameterDto once, at construction.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinitionDto.ParameterDto;
import com.valdador.pwfl.component.ParameterDefinition;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A declaration with the input and output parameters of its evaluated instance.
 */
public class DataSourceDto {

	private final DataSourceDeclarationDto declaration;
	private final List<ParameterDto> inputParameters;
	private final List<ParameterDto> outputParameters;

	/**
	 * Both lists must be non-null. Their order is kept, and the stored lists are new lists,
	 * separate from the ones passed in.
	 */
	public DataSourceDto(DataSourceDeclarationDto declaration, List<ParameterDefinition<?>> inputParameters,
			List<ParameterDefinition<?>> outputParameters) {
		this.declaration = declaration;
		this.inputParameters = inputParameters.stream().map(ParameterDto::new).collect(Collectors.toList());
		this.outputParameters = outputParameters.stream().map(ParameterDto::new).collect(Collectors.toList());
	}

	public DataSourceDeclarationDto getDeclaration() {
		return declaration;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<ParameterDto> getInputParameters() {
		return inputParameters;
	}

	public List<ParameterDto> getOutputParameters() {
		return outputParameters;
	}
}
