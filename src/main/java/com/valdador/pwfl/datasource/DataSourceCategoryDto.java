/*
 * Copies a category entity's id and name into a plain bean; Lombok supplies the accessors,
 * equality over both fields and the empty constructor.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DataSourceCategoryDto {

	private Long id;
	private String name;

	public DataSourceCategoryDto(DataSourceCategory category) {
		this.id = category.getId();
		this.name = category.getName();
	}
}
