package com.valdador.pwfl.web.dto.activity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An acceptance of an activity through the API: the button (action) and the variables to set. */
@Data
@NoArgsConstructor
public class AcceptActivityDto {

	private String processId;
	private String activityId;
	private String actionName;
	private Map<String, Object> contextMap = new HashMap<>();
}
