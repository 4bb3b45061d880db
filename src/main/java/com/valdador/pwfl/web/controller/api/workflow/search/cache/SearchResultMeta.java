package com.valdador.pwfl.web.controller.api.workflow.search.cache;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A process and activity id pair of one found row, as cached for the bulk operations and as sent by the client.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchResultMeta {

	private String processId;
	private String activityId;
}
