package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The sorting a request asks for: a property and a direction ("ASC" or "DESC"). */
@Data
@NoArgsConstructor
public class SortDto {

	private String property;
	private String direction;

	/** The sorter, or null without a property; any direction but DESC sorts ascending. */
	public Sorter getSorter() {
		if (property == null || property.trim().isEmpty()) {
			return null;
		}
		return new Sorter(property, "DESC".equalsIgnoreCase(direction) ? SortDirection.DESC : SortDirection.ASC);
	}
}
