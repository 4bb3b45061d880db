package com.valdador.pwfl.administration.configuration;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Group of system parameters, identified by its key. Its parameters are loaded lazily; the finder
 * fetches them when asked for "systemParameters".
 */
@Entity(name = "SystemParameterCategory")
@Table(name = "pm_systemparametercategories")
public class Category {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "categorykey", nullable = false, unique = true)
	private String key;

	@OneToMany(mappedBy = "category")
	private Set<SystemParameter> systemParameters = new HashSet<>();

	protected Category() {
	}

	public Category(String key) {
		this.key = key;
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public Set<SystemParameter> getSystemParameters() {
		return systemParameters;
	}
}
