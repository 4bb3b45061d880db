/*
 * Holds a received parameter value in one of two shapes, built by the nested Deserializer. Callers
 * check isArray before casting to SingleValue or ArrayValue. FileMetadata travels inside each
 * single value.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Value of a received task parameter: a single value (a text, or {"value": text, "metadata": {fileId, fileName}}
 * for files) or a JSON array of such values.
 */
@JsonDeserialize(using = ParameterValue.Deserializer.class)
public abstract class ParameterValue {

	@JsonIgnore
	public abstract boolean isArray();

	@Getter
	@Setter
	public static class SingleValue extends ParameterValue {

		private String value;
		/**
		 * Starts as an empty metadata object, so a value sent without metadata still has non-null
		 * metadata with null fileId and fileName.
		 */
		private FileMetadata metadata = new FileMetadata();

		@Override
		public boolean isArray() {
			return false;
		}
	}

	public static class ArrayValue extends ParameterValue {

		private final List<SingleValue> value = new ArrayList<>();

		@JsonValue
		public List<SingleValue> getValue() {
			return value;
		}

		@Override
		public boolean isArray() {
			return true;
		}
	}

	@Getter
	@Setter
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FileMetadata {
		private Long fileId;
		private String fileName;
	}

	public static class Deserializer extends JsonDeserializer<ParameterValue> {

		@Override
		public ParameterValue deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			// The whole value is read as a tree first, so the code can tell an array from a single
			// value before building either.
			JsonNode node = parser.getCodec().readTree(parser);
			if (node.isArray()) {
				ArrayValue array = new ArrayValue();
				// Each element is parsed as a single value, so [ "a", {"value":"b"} ] gives an
				// array of two values, "a" and "b".
				for (JsonNode element : node) {
					array.getValue().add(single(parser, element));
				}
				return array;
			}
			return single(parser, node);
		}

		private SingleValue single(JsonParser parser, JsonNode node) throws IOException {
			SingleValue single = new SingleValue();
			if (node.isObject()) {
				JsonNode value = node.get("value");
				// A missing or JSON null value stays null; any other value becomes text, so 5
				// becomes "5".
				single.setValue(value == null || value.isNull() ? null : value.asText());
				JsonNode metadata = node.get("metadata");
				if (metadata != null && metadata.isObject()) {
					// Metadata is read only when it is a JSON object; unknown keys in it are
					// ignored because FileMetadata is annotated that way.
					single.setMetadata(parser.getCodec().treeToValue(metadata, FileMetadata.class));
				}
			} else if (!node.isNull()) {
				// A scalar such as "abc" or true becomes its text. A top-level JSON null leaves an
				// empty SingleValue with a null value.
				single.setValue(node.asText());
			}
			return single;
		}
	}
}
