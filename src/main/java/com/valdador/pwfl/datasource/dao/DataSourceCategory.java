/*
 * JPA entity for a row of pm_datasource_categories, with a generated id and a name.
 */
package com.valdador.pwfl.datasource.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A category that data source declarations are grouped by. */
@Entity
@Table(name = "pm_datasource_categories")
@Getter
@Setter
@NoArgsConstructor
public class DataSourceCategory {

	/**
	 * The database assigns the id on insert, so a new category has a null id until it is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Names are unique in the table, so inserting a second category with the same name fails.
	 */
	@Column(name = "name", nullable = false, unique = true)
	private String name;

	public DataSourceCategory(String name) {
		this.name = name;
	}
}
