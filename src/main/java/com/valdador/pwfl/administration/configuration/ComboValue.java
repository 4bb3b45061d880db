/*
 * Stores one option text of a COMBOBOX system parameter as its own row, linked to its owning
 * SystemParameter by a required foreign key. The parameter's comboValues list maps back through
 * this link, and that list cascades saves and removals to each option.
 */
package com.valdador.pwfl.administration.configuration;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One option of a COMBOBOX parameter.
 */
@Entity(name = "SystemParameterComboValue")
@Table(name = "pm_systemparametercombovalues")
public class ComboValue {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(optional = false)
	@JoinColumn(name = "parameter_id", nullable = false)
	private SystemParameter parameter;

	@Column(name = "combovalue")
	private String value;

	/**
	 * Used by JPA when it loads a row.
	 */
	protected ComboValue() {
	}

	public ComboValue(SystemParameter parameter, String value) {
		this.parameter = parameter;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Package-private so that SystemParameter.setComboValues can bind each option to the parameter
	 * that takes it over.
	 */
	void setParameter(SystemParameter parameter) {
		this.parameter = parameter;
	}
}
