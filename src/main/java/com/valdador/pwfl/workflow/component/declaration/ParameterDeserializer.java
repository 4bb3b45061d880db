/*
 * Reads parameter declarations from JSON trees: readDeclaration chooses between an array and a
 * single declaration, readValue looks up each value's type by name and converts its payload, and
 * readFunction builds function calls whose arguments go back through readValue, so nested
 * functions recurse to any depth. ConditionDeserializer also uses readFunction.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a parameter declaration. A single value is {"type": "string", "value": "abc"}; an array is
 * a JSON array of such values. A function value is {"name": "fn", "arguments": [values]}, a
 * variable value is the variable id.
 */
public class ParameterDeserializer extends JsonDeserializer<ParameterDeclaration> {

	@Override
	public ParameterDeclaration deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		JsonNode node = parser.getCodec().readTree(parser);
		return readDeclaration(node);
	}

	public static ParameterDeclaration readDeclaration(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		// Each element of a JSON array becomes one value of the array declaration, kept in array
		// order.
		if (node.isArray()) {
			ArrayParameterDeclaration declaration = new ArrayParameterDeclaration();
			for (JsonNode element : node) {
				declaration.addValue(readValue(element));
			}
			return declaration;
		}
		return new SingleParameterDeclaration(readValue(node));
	}

	public static ParameterValue readValue(JsonNode node) {
		String typeName = node.path("type").asText(null);
		Type<?> type = Types.byName(typeName);
		if (type == null) {
			throw new IllegalArgumentException("Unknown parameter type: " + typeName);
		}
		JsonNode value = node.get("value");
		// A missing or JSON-null "value" still keeps the declared type, with a null value.
		if (value == null || value.isNull()) {
			return new ParameterValue(type, null);
		}
		if (type == Types.FUNCTION) {
			return new ParameterValue(type, readFunction(value));
		}
		if (type == Types.VARIABLE) {
			return new ParameterValue(type, value.asText());
		}
		// For an array type given as a JSON array, elements are read as text (JSON nulls stay
		// null) and the whole list is converted at once; for example, [1, null] reaches convert as
		// "1", null.
		if (type instanceof ArrayType && value.isArray()) {
			List<Object> elements = new ArrayList<>();
			for (JsonNode element : value) {
				elements.add(element.isNull() ? null : element.asText());
			}
			return new ParameterValue(type, type.convert(elements));
		}
		// Text is passed without quotes and any other node as its JSON text, so 42 reaches convert
		// as "42" and true as "true".
		return new ParameterValue(type, type.convert(value.isTextual() ? value.asText() : value.toString()));
	}

	public static FunctionDeclaration readFunction(JsonNode node) {
		List<ParameterValue> arguments = new ArrayList<>();
		JsonNode args = node.path("arguments");
		for (Iterator<JsonNode> it = args.elements(); it.hasNext();) {
			arguments.add(readValue(it.next()));
		}
		return new FunctionDeclaration(node.path("name").asText(), arguments);
	}
}
