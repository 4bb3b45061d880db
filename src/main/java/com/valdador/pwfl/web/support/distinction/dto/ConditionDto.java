package com.valdador.pwfl.web.support.distinction.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One condition of a variable highlight: a comparator id (see DistinctionUtil.getComparators) and the value
 * compared with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConditionDto {

	private String comparator;
	private String value;
}
