package com.valdador.pwfl.indexer.workflow.activitydeadline.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An indexed deadline of an activity: its name and the time it falls due.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityDeadline {

	private String name;
	private Date date;
}
