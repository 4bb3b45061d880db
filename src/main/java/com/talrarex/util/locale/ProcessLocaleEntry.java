/*
 * Hibernate entity of table pm_process_locales: one row per process, found by its unique
 * process_id, keyed by a database-generated number.
 */
package com.talrarex.util.locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The language a process was created in, with its definition and its name at creation.
 */
@Entity
@Table(name = "pm_process_locales")
@Getter
@Setter
public class ProcessLocaleEntry {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "process_id", nullable = false, unique = true)
	private String processId;

	@Column(name = "process_def_id")
	private String processDefId;

	/**
	 * Holds the Locale.toLanguageTag text, at most 20 characters.
	 */
	@Column(name = "locale", length = 20)
	private String locale;

	@Column(name = "name", length = 254)
	private String name;
}
