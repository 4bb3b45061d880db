/*
 * Turns condition JSON into a ConditionDeclaration: deserialize reads the whole tree, read unwraps
 * a function value and ParameterDeserializer.readFunction builds the function.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Reads a condition: a function {"name": ..., "arguments": [...]}, or a function value
 * {"type": "function", "value": {...}}.
 */
public class ConditionDeserializer extends JsonDeserializer<ConditionDeclaration> {

	@Override
	public ConditionDeclaration deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		JsonNode node = parser.getCodec().readTree(parser);
		return read(node);
	}

	public static ConditionDeclaration read(JsonNode node) {
		// A null node, a JSON null or an empty node yields no condition at all.
		if (node == null || node.isNull() || node.size() == 0) {
			return null;
		}
		// Only a node with both "value" and "type" is unwrapped; {"name": "f", "arguments": []} is
		// read as it stands.
		JsonNode function = node.has("value") && node.has("type") ? node.get("value") : node;
		return new ConditionDeclaration(ParameterDeserializer.readFunction(function));
	}
}
