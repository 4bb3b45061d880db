package com.talrarex.database.virtualtables;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A virtual table: a user-defined table whose columns are Column rows and whose values are records; rows is the
 * number of records written so far (the next record number).
 */
@Entity
@javax.persistence.Table(name = "pm_vt_tables")
@Getter
@Setter
@NoArgsConstructor
public class Table {

	@Id
	@Column(name = "id")
	private String id;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "directoryname")
	private String directoryName;

	@Column(name = "rows_count")
	private int rows;
}
