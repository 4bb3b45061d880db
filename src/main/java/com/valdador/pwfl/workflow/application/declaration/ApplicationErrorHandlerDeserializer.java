/*
 * Deserializes an application error handler declaration from a JSON tree. Each entry of the
 * parameters object becomes a ParameterDeclaration through ParameterDeserializer, in document
 * order.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads {"id": "handler", "parameters": {"p": declaration, ...}}; an empty object gives null.
 */
public class ApplicationErrorHandlerDeserializer extends JsonDeserializer<ApplicationErrorHandlerDeclaration> {

	@Override
	public ApplicationErrorHandlerDeclaration deserialize(JsonParser parser, DeserializationContext context)
			throws IOException {
		JsonNode node = parser.getCodec().readTree(parser);
		// A missing or null id, like JSON null itself, gives no handler at all, whatever the
		// parameters say.
		if (node == null || node.isNull() || !node.hasNonNull("id")) {
			return null;
		}
		Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();
		// When parameters is absent, path returns a missing node whose field iterator is empty, so
		// the handler gets an empty map.
		for (Iterator<Map.Entry<String, JsonNode>> it = node.path("parameters").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();
			parameters.put(entry.getKey(), ParameterDeserializer.readDeclaration(entry.getValue()));
		}
		// asText turns a numeric id such as 5 into the text 5.
		return new ApplicationErrorHandlerDeclaration(node.get("id").asText(), parameters);
	}
}
