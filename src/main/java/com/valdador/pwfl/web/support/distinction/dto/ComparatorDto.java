package com.valdador.pwfl.web.support.distinction.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A comparator offered for highlight conditions: its id and the text shown.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComparatorDto {

	private String id;
	private String name;
}
