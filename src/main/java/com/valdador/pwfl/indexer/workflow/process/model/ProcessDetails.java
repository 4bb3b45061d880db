/*
 * Holds the indexed fields of one process as a Lombok data bean with generated accessors, equals,
 * hashCode and toString; the all-fields constructor takes its arguments in the declaration order
 * below, so reordering fields changes that constructor's signature.
 */
package com.valdador.pwfl.indexer.workflow.process.model;

import com.valdador.pwfl.indexer.workflow.common.model.StateModel;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The indexed data of a process; name and description by language code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessDetails {

	private String processId;
	private String processDefId;
	/**
	 * Name and description each map a language code to the text in that language.
	 */
	private Map<String, String> name;
	private Map<String, String> description;
	private Long initiatorId;
	private StateModel state;
	private Date startedDate;
	private Date endDate;
	private Date deadlineDate;
}
