package com.valdador.pwfl.favourites.view;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourite that a user can add: its type and parameter (null for a type without parameter; parameterRequired
 * when the user gives it), its name, the description of its type and its description.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Definition {

	private String type;
	private String parameter;
	private boolean parameterRequired;
	private String name;
	private String typeDescription;
	private String description;
}
