package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A process that can be started: its definition in a loaded package, with the abbreviation and
 * icon colour set in the process settings.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessType {

	private String processDefId;
	private String packageId;
	private String name;
	private String description;
	private String translatedAbbreviation;
	private String iconColor;
}
