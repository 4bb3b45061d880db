package com.valdador.pwfl.datasource.rest;

import lombok.Data;
import lombok.NoArgsConstructor;

/** What to export: one declaration (by id) or, for a definition, all declarations of that type. */
@Data
@NoArgsConstructor
public class DataSourceExportDto {

	private String id;
	private boolean definition;
}
