package com.valdador.pwfl.search.dynamic.dto;

import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dynamic view as lists offer it: its id ("dynamic|<processDefId>|<type>"), shown name, process type and kind.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DynamicViewDto {

	private String viewId;
	private String viewName;
	private String processDefId;
	private ProcessSearchViewType type;
}
