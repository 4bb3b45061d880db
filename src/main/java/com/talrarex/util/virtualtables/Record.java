package com.talrarex.util.virtualtables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * One record (row) of a virtual table in memory: its row number and the values of its columns, each with the type id
 * of its column (a Java class name such as java.lang.Boolean).
 */
public class Record {

	private final int rowNo;

	private final Map<String, String> values = new LinkedHashMap<>();

	private final Map<String, String> types = new LinkedHashMap<>();

	public Record(int rowNo) {
		this.rowNo = rowNo;
	}

	public void setValue(String columnId, String value, String typeId) {
		values.put(columnId, value == null ? "" : value.trim());
		types.put(columnId, typeId);
	}

	/**
	 * @return whether every value is blank
	 */
	public boolean isEmpty() {
		return values.values().stream().allMatch(StringUtils::isBlank);
	}

	/**
	 * @return the record as a JSON object: "id" is the row number, the other keys are column ids with values of
	 *         their column's type
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		json.put("id", rowNo);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			json.put(entry.getKey(), toJsonValue(entry.getValue(), types.get(entry.getKey())));
		}
		return json.toString();
	}

	int getRowNo() {
		return rowNo;
	}

	Map<String, String> getValues() {
		return values;
	}

	/**
	 * The ExtJS data-store field type of a column type id: boolean, int, float or string.
	 */
	static String fieldType(String typeId) {
		if (typeId == null) {
			return "string";
		}
		if (typeId.contains("Boolean")) {
			return "boolean";
		}
		if (typeId.contains("Integer") || typeId.contains("Long") || typeId.contains("Short") || typeId.contains("BigInteger")) {
			return "int";
		}
		if (typeId.contains("Double") || typeId.contains("Float") || typeId.contains("BigDecimal")) {
			return "float";
		}
		return "string";
	}

	private static Object toJsonValue(String value, String typeId) {
		String fieldType = fieldType(typeId);
		if (StringUtils.isBlank(value)) {
			return "boolean".equals(fieldType) ? Boolean.FALSE : value;
		}
		try {
			switch (fieldType) {
				case "boolean":
					return Boolean.valueOf(value);
				case "int":
					return Long.valueOf(value);
				case "float":
					return Double.valueOf(value.replace(',', '.'));
				default:
					return value;
			}
		} catch (NumberFormatException e) {
			// a value that does not fit its column's type is shown as it is stored
			return value;
		}
	}
}
