package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A dynamic search view: the advanced search form of one kind made for a process type.
 */
@Getter
@AllArgsConstructor
public class ProcessSearchView {

	private final String processDefId;
	private final ProcessSearchViewType type;
	private final SearchFormModelDto searchFormModel;
}
