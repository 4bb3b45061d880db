package com.talrarex.util.json.extjs.gson;

import com.talrarex.util.json.extjs.objects.JsonStore;

/**
 * JSON for the Ext JS client.
 */
public class GsonCustomUtils {

	/** The store as an Ext JS JsonReader reads it: metaData (when given), total, records, success. */
	public String getJsonForExtJsonStore(JsonStore jsonStore) {
		if (jsonStore.getTotal() == null) {
			jsonStore.setTotal(jsonStore.getRecords() == null ? 0 : jsonStore.getRecords().size());
		}
		return GsonFactory.getGson().toJson(jsonStore);
	}
}
