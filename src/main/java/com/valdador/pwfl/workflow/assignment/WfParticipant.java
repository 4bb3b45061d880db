package com.valdador.pwfl.workflow.assignment;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A participant of a process definition: its id in the XPDL and its name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WfParticipant {

	private String id;
	private String name;
}
