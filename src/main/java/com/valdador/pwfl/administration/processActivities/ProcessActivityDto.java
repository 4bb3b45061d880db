package com.valdador.pwfl.administration.processActivities;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An activity of a process definition, with its name and description in the current language.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessActivityDto {

	private String activityId;
	private String activityName;
	private String activityTranslatedName;
	private String activityDescription;
}
