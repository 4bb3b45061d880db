/*
 * JPA entity for pm_datasource_declarations that keeps the declared parameters as JSON text and
 * parses them lazily into a map of ParameterDeclaration. getParameters parses on first use and
 * caches the map in a transient field. setParametersJson clears that cache, so the next read
 * parses the new text. Malformed text therefore shows up as InvalidComponentException on first
 * access, not when the entity is loaded or the text is set.
 */
package com.valdador.pwfl.datasource.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A saved data source declaration: a data source type with declared parameter values. The
 * parameters are kept as JSON text ({"param": declaration, ...}) and read when asked for.
 */
@Entity
@Table(name = "pm_datasource_declarations")
public class DataSourceDeclaration extends ComponentDeclaration {

	/**
	 * One mapper is shared by all instances; here it is only used to read trees.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Id
	@Column(name = "id", length = 255)
	private String id;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "type", nullable = false)
	private String type;

	@Enumerated(EnumType.STRING)
	@Column(name = "operation")
	private DataSourceOperation operation;

	@Column(name = "parameters", columnDefinition = "text")
	private String parametersJson;

	/**
	 * Not persisted; null means the text has not been parsed yet.
	 */
	@Transient
	private transient Map<String, ParameterDeclaration> parsedParameters;

	public DataSourceDeclaration() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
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

	public String getParametersJson() {
		return parametersJson;
	}

	public void setParametersJson(String parametersJson) {
		this.parametersJson = parametersJson;
		// Dropping the parsed map keeps it in step with the new text.
		this.parsedParameters = null;
	}

	@Override
	public ParameterDeclaration getParameter(String id) {
		// Parses first if needed; returns null for an id that is not declared.
		return getParameters().get(id);
	}

	@Override
	public Map<String, ParameterDeclaration> getParameters() {
		if (parsedParameters == null) {
			parsedParameters = parse(parametersJson);
		}
		return parsedParameters;
	}

	/**
	 * The LinkedHashMap keeps the JSON field order. Null or blank text gives an empty map.
	 */
	private static Map<String, ParameterDeclaration> parse(String json) {
		Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();
		if (json == null || json.trim().isEmpty()) {
			return parameters;
		}
		try {
			JsonNode root = MAPPER.readTree(json);
			// Each top-level field name becomes a parameter id, and its value is passed to
			// ParameterDeserializer. A root that is not an object has no fields, so it gives an
			// empty map.
			for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> entry = it.next();
				parameters.put(entry.getKey(), ParameterDeserializer.readDeclaration(entry.getValue()));
			}
			return parameters;
		} catch (IOException | RuntimeException e) {
			// Runtime failures from the deserializer are wrapped too, so callers see one exception
			// type. The cache stays null, and the next call parses again.
			throw new InvalidComponentException("Invalid data source parameters.", e);
		}
	}
}
