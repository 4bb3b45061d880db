package com.talrarex.util.json.extjs.objects;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The data of an Ext JS store: its description (fields, sorting), the total number of rows and the rows of the page.
 */
@Getter
@Setter
public class JsonStore {

	private MetaData metaData;
	private Integer total;
	private List<Map<String, String>> records;
	private boolean success = true;
}
