/*
 * Plain bean holding a registered data source type's id, name and description, with Lombok
 * accessors and constructors.
 */
package com.valdador.pwfl.datasource.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A registered data source type. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceTypeDto {

	private String id;
	private String name;
	private String description;
}
