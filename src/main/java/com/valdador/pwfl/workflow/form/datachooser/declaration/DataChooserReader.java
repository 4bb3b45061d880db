/*
 * Turns a data chooser definition given as JSON text into a DataChooserDeclaration, or into an
 * OldDataChooserDeclaration when the JSON has a non-null "className". readDataChooser parses the
 * text once and, for the class-backed kind, first fills the class, criteria and custom keys. It
 * then sets the id, parameters, mappings and auto-mapping that both kinds share. readMappings
 * accepts mappings either as an array of objects or as an object keyed by column id. Any failure
 * inside the try block, from parsing to reading a parameter, reaches callers as an
 * InvalidComponentException.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;
import com.valdador.pwfl.workflow.form.datachooser.automapping.OldDataChooserDeclaration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Reads the JSON of a data chooser definition:
 * {"dataSource": id, "parameters": {param: declaration}, "mappings": [{"id", "variable"}] (or an
 * object by id), "autoMapping": {...}}; a definition with "className" (with "criteria" and
 * "customKeys") is a chooser served by a plugin class.
 */
@Component
public class DataChooserReader {

	/**
	 * One shared instance serves both to parse the text and to bind "autoMapping"; ObjectMapper
	 * may be shared across threads once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public DataChooserDeclaration readDataChooser(String json) {
		try {
			JsonNode root = MAPPER.readTree(json);
			DataChooserDeclaration declaration;
			// hasNonNull means a "className" given as JSON null yields the plain declaration, not
			// the class-backed one.
			if (root.hasNonNull("className")) {
				OldDataChooserDeclaration old = new OldDataChooserDeclaration();
				old.setClassName(root.get("className").asText());
				List<String> criteria = new ArrayList<>();
				// Each element is stored through asText, so a number 5 becomes "5"; without
				// "criteria" the list stays empty.
				if (root.has("criteria")) {
					root.get("criteria").forEach(node -> criteria.add(node.asText()));
				}
				old.setCriteria(criteria);
				Map<String, String> customKeys = new LinkedHashMap<>();
				// Values go through asText as well, and the LinkedHashMap keeps the keys in JSON
				// order.
				if (root.has("customKeys")) {
					root.get("customKeys").fields().forEachRemaining(e -> customKeys.put(e.getKey(), e.getValue().asText()));
				}
				old.setCustomKeys(customKeys);
				declaration = old;
			} else {
				declaration = new DataChooserDeclaration();
			}
			// "dataSource" wins over "id": {"id": "a", "dataSource": "b"} gives the id "b". With
			// neither present, or both null, the id is null.
			declaration.setId(root.hasNonNull("dataSource") ? root.get("dataSource").asText()
					: root.hasNonNull("id") ? root.get("id").asText() : null);
			// Parameters keep their JSON order; each value is handed whole to
			// ParameterDeserializer, and any exception it throws is wrapped below.
			Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();
			if (root.has("parameters")) {
				for (Iterator<Map.Entry<String, JsonNode>> it = root.get("parameters").fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> entry = it.next();
					parameters.put(entry.getKey(), ParameterDeserializer.readDeclaration(entry.getValue()));
				}
			}
			declaration.setParameters(parameters);
			// root.get returns null when "mappings" is absent, and readMappings turns that into an
			// empty map.
			declaration.setMappings(readMappings(root.get("mappings")));
			if (root.has("autoMapping")) {
				// Replaces the default config only when the key exists; a boolean absent from the
				// JSON keeps its default of false. By default Jackson rejects unknown properties,
				// so an unexpected key here makes the whole definition invalid.
				declaration.setAutoMapping(MAPPER.treeToValue(root.get("autoMapping"), AutoMappingConfig.class));
			}
			return declaration;
		} catch (Exception e) {
			// The original exception is kept as the cause, so the real parse or binding error
			// stays visible.
			throw new InvalidComponentException("Invalid data chooser definition.", e);
		}
	}

	private static Map<String, MappingDeclaration> readMappings(JsonNode node) {
		Map<String, MappingDeclaration> mappings = new LinkedHashMap<>();
		if (node == null) {
			return mappings;
		}
		// Array form: each item gives its "id" and "variable", and a missing one becomes null
		// through asText(null). Two items with the same id leave the later mapping in the earlier
		// position.
		if (node.isArray()) {
			node.forEach(item -> {
				MappingDeclaration mapping = new MappingDeclaration(item.path("id").asText(null),
						item.path("variable").asText(null));
				mappings.put(mapping.getId(), mapping);
			});
		} else {
			// Object form: the key is the column id, and the value is either the variable name
			// itself or an object with "variable". {"NAME": "customer"} and {"NAME": {"variable":
			// "customer"}} give the same mapping.
			node.fields().forEachRemaining(e -> mappings.put(e.getKey(), new MappingDeclaration(e.getKey(),
					e.getValue().isTextual() ? e.getValue().asText() : e.getValue().path("variable").asText(null))));
		}
		return mappings;
	}
}
