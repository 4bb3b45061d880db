/*
 * Names one activity by process and activity id, with variables to apply; contextMap starts empty,
 * never null.
 */
package com.valdador.pwfl.web.dto.activity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Variables to set in an activity. */
@Data
@NoArgsConstructor
public class ActivityContextDto {

	private String processId;
	private String activityId;
	private Map<String, Object> contextMap = new HashMap<>();
}
