/*
 * Groups the four sections of a search form, activity details, extras, process details and process
 * variables, into one serializable value.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated equals and hashCode cover all four sections, so two forms match only when each
 * section is equal.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class SearchFormModelDto implements Serializable {

	private ActivityDetailsSearchModelDto activityDetailsSearchModel;
	
	private ExtrasSearchModelDto extrasSearchModel;
	
	private ProcessDetailsSearchModelDto processDetailsSearchModel;
	
	private ProcessVariablesSearchModelDto processVariablesSearchModel;
	
}
