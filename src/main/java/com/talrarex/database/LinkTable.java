/*
 * JPA entity for one row of pm_links: a named document set with an optional description. The
 * constructor leaves the id null so the database assigns it on insert.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The older view of a document set (table pm_links, as Link).
 */
@Entity
@Table(name = "pm_links")
@Getter
@Setter
@NoArgsConstructor
public class LinkTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Declared not null, but the constructor accepts a null name; only the database schema can
	 * reject it.
	 */
	@Column(name = "name", nullable = false)
	private String linkName;

	@Column(name = "description")
	private String linkDescr;

	public LinkTable(String linkName, String linkDescr) {
		this.linkName = linkName;
		this.linkDescr = linkDescr;
	}
}
