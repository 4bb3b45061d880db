/*
 * Mutable bean that mirrors a DataSourceDeclaration for JSON. The copy constructor takes each
 * field and passes the parameters on as their stored JSON text, unparsed. The empty constructor
 * and the setters let a deserializer fill it.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

import java.util.Objects;

/**
 * JSON view of a data source declaration; parameters are the declaration's JSON text.
 */
public class DataSourceDeclarationDto {

	private String id;
	private String name;
	private String description;
	private String type;
	private DataSourceOperation operation;
	private String parameters;

	public DataSourceDeclarationDto() {
	}

	/**
	 * Reads getParametersJson rather than getParameters, so building this view never parses the
	 * parameters and cannot fail on bad JSON.
	 */
	public DataSourceDeclarationDto(DataSourceDeclaration declaration) {
		this.id = declaration.getId();
		this.name = declaration.getName();
		this.description = declaration.getDescription();
		this.type = declaration.getType();
		this.operation = declaration.getOperation();
		this.parameters = declaration.getParametersJson();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public DataSourceOperation getOperation() {
		return operation;
	}

	public void setOperation(DataSourceOperation operation) {
		this.operation = operation;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * Two views are equal when their ids are equal, whatever the other fields hold; two views that
	 * both have null ids are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DataSourceDeclarationDto && Objects.equals(id, ((DataSourceDeclarationDto) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
