package com.valdador.pwfl.form.dto.history;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One activity of the history of a process. */
@Data
@NoArgsConstructor
public class HistoryDto {

	private String processId;
	private String activityId;
	private String activityDefId;
	private String activityName;
	private String state;
	private String performer;
	private String performerRealName;
	private Date started;
	/** When the activity closed; null while it is open. */
	private Date finished;
	/** An activity nobody was assigned to (run by the system). */
	private boolean systemTask;
}
