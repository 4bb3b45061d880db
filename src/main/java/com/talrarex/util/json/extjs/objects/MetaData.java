package com.talrarex.util.json.extjs.objects;

import lombok.Getter;

/**
 * The metaData of an Ext JS JsonReader: where the rows and the total are, the id column, the sorting and the fields.
 */
@Getter
public class MetaData {

	private final String root = "records";
	private final String totalProperty = "total";
	private final String successProperty = "success";
	private final String idProperty;
	private final SortInfo sortInfo;
	private final Field[] fields;

	public MetaData(SortInfo sortInfo, Field[] fields, String idProperty) {
		this.sortInfo = sortInfo;
		this.fields = fields;
		this.idProperty = idProperty;
	}
}
