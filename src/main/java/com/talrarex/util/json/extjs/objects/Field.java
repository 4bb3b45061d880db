package com.talrarex.util.json.extjs.objects;

import com.talrarex.util.json.extjs.types.FieldType;

import lombok.Getter;

/**
 * A field of an Ext JS record; the options left null are left out of the JSON.
 */
@Getter
public class Field {

	private final String name;
	private final FieldType type;
	private final String mapping;
	private final String dateFormat;
	private final String defaultValue;
	private final String sortDir;

	public Field(String name, FieldType type, String mapping, String dateFormat, String defaultValue, String sortDir) {
		this.name = name;
		this.type = type;
		this.mapping = mapping;
		this.dateFormat = dateFormat;
		this.defaultValue = defaultValue;
		this.sortDir = sortDir;
	}
}
