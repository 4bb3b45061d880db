/*
 * Holds the settings of a search view: name, description, display and task-acceptance flags, icon
 * with colour, and the search form it uses.
 */
package com.valdador.pwfl.web.search.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes the fields in declaration order, from name to
 * searchFormModel.
 */
@AllArgsConstructor
@NoArgsConstructor
public class SaveViewDto {
	
	@Getter
	@Setter
	String name;
	@Getter
	@Setter
	String description;
	@Getter
	@Setter
	boolean showFormOnResult;
	@Getter
	@Setter
	boolean acceptManyTasks;
	@Getter
	@Setter
	boolean acceptFromAllPages;
	@Getter
	@Setter
	boolean showSearchResultOnResult; 
	@Getter
	@Setter
	String divanteIcon; 
	@Getter
	@Setter
	String divanteIconColor;
	@Getter
	@Setter
	SearchFormModelDto searchFormModel;
}
