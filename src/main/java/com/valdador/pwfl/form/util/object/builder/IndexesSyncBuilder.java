/*
 * Splits one mapping text at its first "=" into an optional numeric index id and an optional
 * variable id.
 */
package com.valdador.pwfl.form.util.object.builder;

import com.valdador.pwfl.form.util.object.IndexSync;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Reads one "indexId=variableId" mapping of a document class action.
 */
@Component
public class IndexesSyncBuilder {

	public IndexSync build(String syncConfig) {
		String indexId = StringUtils.trimToEmpty(StringUtils.substringBefore(syncConfig, "="));
		String variableId = StringUtils.trimToNull(StringUtils.substringAfter(syncConfig, "="));
		// For " 12 = amount " this gives (12, "amount"); "12" gives (12, null) and "=amount" gives
		// (null, "amount"); a non-numeric index id throws NumberFormatException.
		return new IndexSync(indexId.isEmpty() ? null : Long.valueOf(indexId), variableId);
	}
}
