package com.talrarex.database.workflow.activities;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity status with the names of its process and activity (for lists).
 */
@Getter
@Setter
public class ActivityStatusExtended extends ActivityStatus {

	private String processName;

	private String activityName;
}
