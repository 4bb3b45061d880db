package com.valdador.pwfl.administration.configuration;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A system parameter stored in the database. The value is kept as text (valueString) and read as
 * the type's value class; a PASSWORD value is kept encrypted and read decrypted.
 */
@Entity
@Table(name = "pm_systemparameters")
public class SystemParameter {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "parameterkey", nullable = false, unique = true)
	private String key;

	@Enumerated(EnumType.STRING)
	@Column(name = "parametertype", nullable = false, length = 20)
	private ParameterType parameterType;

	@Column(name = "parametervalue", length = 4000)
	private String valueString;

	@Column(name = "removable", nullable = false)
	private boolean removable = true;

	@Column(name = "hidden", nullable = false)
	private boolean hidden = false;

	@Column(name = "waitingforrestart", nullable = false)
	private boolean waitingForRestart = false;

	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "category_id", nullable = false)
	private Category category;

	@OneToMany(mappedBy = "parameter", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@OrderBy("id")
	private List<ComboValue> comboValues = new ArrayList<>();

	protected SystemParameter() {
	}

	/**
	 * A new BOOLEAN parameter starts as false; other types start without a value.
	 */
	public SystemParameter(Category category, ParameterType parameterType, String key) {
		this.category = category;
		this.parameterType = parameterType;
		this.key = key;
		if (parameterType == ParameterType.BOOLEAN) {
			this.valueString = Boolean.FALSE.toString();
		}
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public Category getCategory() {
		return category;
	}

	void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Boolean, Long, Double or String by type; a PASSWORD is returned decrypted. Null when unset.
	 */
	public Object getValue() {
		if (parameterType == ParameterType.PASSWORD) {
			if (StringUtils.isEmpty(valueString)) {
				return valueString;
			}
			try {
				return decrypt(valueString);
			} catch (Exception ex) {
				throw new DecryptingException("Cannot decrypt the value of parameter " + key, ex);
			}
		}
		return parameterType.parse(valueString);
	}

	/**
	 * Sets the value from its text form. The text must fit the type (NumberFormatException
	 * otherwise); a PASSWORD is encrypted before it is stored.
	 */
	public void setValue(String value) {
		String normalized = parameterType.normalize(value);
		if (parameterType == ParameterType.PASSWORD && StringUtils.isNotEmpty(normalized)) {
			normalized = encrypt(normalized);
		}
		this.valueString = normalized;
	}

	/**
	 * The stored text, for a PASSWORD the encrypted form.
	 */
	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public List<ComboValue> getComboValues() {
		return comboValues;
	}

	/**
	 * Replaces the options, binding each one to this parameter. The list instance is kept, so that
	 * Hibernate removes the dropped options.
	 */
	public void setComboValues(List<ComboValue> comboValues) {
		List<ComboValue> values = comboValues == null ? new ArrayList<>() : new ArrayList<>(comboValues);
		this.comboValues.clear();
		for (ComboValue comboValue : values) {
			comboValue.setParameter(this);
			this.comboValues.add(comboValue);
		}
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public boolean isHidden() {
		return hidden;
	}

	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * True when the value of a parameter that needs a restart changed since the application
	 * started.
	 */
	public boolean isWaitingForRestart() {
		return waitingForRestart;
	}

	void setWaitingForRestart(boolean waitingForRestart) {
		this.waitingForRestart = waitingForRestart;
	}

	private static String encrypt(String plain) {
		try {
			return TextCipher.encrypt(plain);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot encrypt the value of a PASSWORD parameter", e);
		}
	}

	private static String decrypt(String encrypted) throws Exception {
		return TextCipher.decrypt(encrypted);
	}
}
