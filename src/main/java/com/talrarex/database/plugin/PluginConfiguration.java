/*
 * JPA entity for pm_plugins that holds a plugin's key, name and description, with Lombok
 * accessors.
 */
package com.talrarex.database.plugin;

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
 * An installed plugin; its id names the right "system.plugins.<id>".
 */
@Entity
@Table(name = "pm_plugins")
@Getter
@Setter
@NoArgsConstructor
public class PluginConfiguration {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The field is named key but maps to the column pluginkey, so HQL refers to key while native
	 * SQL uses pluginkey.
	 */
	@Column(name = "pluginkey")
	private String key;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;
}
