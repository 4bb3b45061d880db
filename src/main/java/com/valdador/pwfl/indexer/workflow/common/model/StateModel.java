package com.valdador.pwfl.indexer.workflow.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The state of an indexed process or activity: its engine name (e.g. open.running) and number.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StateModel {

	private String stateText;
	private Long stateNumber;
}
