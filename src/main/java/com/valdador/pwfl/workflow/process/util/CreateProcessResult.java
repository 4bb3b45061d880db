package com.valdador.pwfl.workflow.process.util;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A started process and the first of its activities that its creator may open (or null).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateProcessResult {

	private String processId;
	private String activityId;
}
