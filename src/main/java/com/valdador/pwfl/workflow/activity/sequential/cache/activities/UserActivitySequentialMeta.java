package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One row of a user's task list as the sequential cache needs it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserActivitySequentialMeta {

	private String processId;
	private String activityId;
	private boolean open;
}
