/*
 * Describes one variable offered on a search form: id, name, raw type and subtype, plus allowed
 * values when it is a combo type.
 */
package com.valdador.pwfl.web.search.model;

import java.util.LinkedList;
import java.util.List;

public class SearchFormVariableDefinitionDto {
	
	private String id;
	private String name;
	private String rawType;
	private String rawSubType;
	/**
	 * Starts false, so a variable counts as non-combo until set; being a Boolean, the setter can
	 * still store null.
	 */
	private Boolean isComboType = false;
	/**
	 * Starts as an empty list, so values can be added without a null check; the setter stores the
	 * given list as is.
	 */
	private List<String> comboValues = new LinkedList<>();
	
	//Getters
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getRawType() {
		return rawType;
	}
	public String getRawSubType() {
		return rawSubType;
	}
	public Boolean getIsComboType() {
		return isComboType;
	}
	/**
	 * Returns the stored list itself, so a caller's changes show in this object.
	 */
	public List<String> getComboValues() {
		return comboValues;
	}

	
	//Setters
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRawType(String rawType) {
		this.rawType = rawType;
	}
	public void setRawSubType(String rawSubType) {
		this.rawSubType = rawSubType;
	}
	public void setIsComboType(Boolean isComboType) {
		this.isComboType = isComboType;
	}
	public void setComboValues(List<String> comboValues) {
		this.comboValues = comboValues;
	}

}
