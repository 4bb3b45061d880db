/*
 * Pairs the sorter and the advanced variable filters that a cached activity list was loaded with.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SequentialViewFilters {

	private Sorter sorter;
	private AdvanceVariableForm[] variables;

}
