package com.talrarex.database.virtualtables;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The value type of a virtual-table column: id is the Java type of its values (e.g. java.lang.Boolean), name the
 * shown name (e.g. "data" for dates).
 */
@Entity
@javax.persistence.Table(name = "pm_vt_column_types")
@Getter
@Setter
@NoArgsConstructor
public class ColumnType {

	@Id
	@javax.persistence.Column(name = "id")
	private String id;

	@javax.persistence.Column(name = "name")
	private String name;
}
