package com.talrarex.util.json.extjs.objects;

import lombok.Getter;

/**
 * The sorting of an Ext JS store: the field and the direction (ASC or DESC).
 */
@Getter
public class SortInfo {

	private final String field;
	private final String direction;

	public SortInfo(String field, String direction) {
		this.field = field;
		this.direction = direction;
	}
}
