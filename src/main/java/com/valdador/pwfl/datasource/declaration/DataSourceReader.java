package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads data source declarations from JSON: {"id", "name", "description", "type", "operation",
 * "parameters"}, the parameters as a JSON object or as its text (the form of the export file).
 */
@Component
public class DataSourceReader {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public DataSourceDeclaration readDataSource(String json) {
		try {
			return read(MAPPER.readTree(json));
		} catch (InvalidComponentException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidComponentException("Invalid data source declaration.", e);
		}
	}

	/** The declarations of a JSON array (the export file). */
	public List<DataSourceDeclaration> readDataSources(String json) {
		try {
			JsonNode root = MAPPER.readTree(json);
			if (root == null || !root.isArray()) {
				throw new InvalidComponentException("The data source declarations are not a JSON array.");
			}
			List<DataSourceDeclaration> declarations = new ArrayList<>();
			for (JsonNode node : root) {
				declarations.add(read(node));
			}
			return declarations;
		} catch (InvalidComponentException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidComponentException("Invalid data source declarations.", e);
		}
	}

	private static DataSourceDeclaration read(JsonNode node) throws Exception {
		if (node == null || !node.hasNonNull("id") || !node.hasNonNull("type")) {
			throw new InvalidComponentException("A data source declaration needs an id and a type.");
		}
		DataSourceDeclaration declaration = new DataSourceDeclaration();
		declaration.setId(node.get("id").asText().trim());
		declaration.setName(node.path("name").asText(null));
		declaration.setDescription(node.path("description").asText(null));
		declaration.setType(node.get("type").asText());
		if (node.hasNonNull("operation") && !node.get("operation").asText().isEmpty()) {
			declaration.setOperation(DataSourceOperation.valueOf(node.get("operation").asText().toUpperCase()));
		}
		JsonNode parameters = node.get("parameters");
		if (parameters != null && !parameters.isNull()) {
			declaration.setParametersJson(parameters.isTextual() ? parameters.asText() : MAPPER.writeValueAsString(parameters));
		}
		// Reading the parameters checks them now rather than when the data source is used.
		declaration.getParameters();
		return declaration;
	}
}
