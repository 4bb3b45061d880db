package com.talrarex.util.json.extjs.types;

import com.google.gson.annotations.SerializedName;

/**
 * The types of Ext JS record fields, written as Ext JS names them.
 */
public enum FieldType {
	@SerializedName("auto")
	AUTO,
	@SerializedName("string")
	STRING,
	@SerializedName("int")
	INT,
	@SerializedName("float")
	FLOAT,
	@SerializedName("boolean")
	BOOLEAN,
	@SerializedName("date")
	DATE
}
