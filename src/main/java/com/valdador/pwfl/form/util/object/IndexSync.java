package com.valdador.pwfl.form.util.object;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One mapping of a document class action between a document index and a process variable.
 */
@Getter
@AllArgsConstructor
public class IndexSync {

	private final Long indexId;
	private final String variableId;
}
