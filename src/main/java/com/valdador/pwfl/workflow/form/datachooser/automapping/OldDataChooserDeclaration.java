package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data chooser served by a plugin class (its getDataChooserResult method) instead of a data
 * source: the class, the variables given as criteria, the table row and the custom keys.
 */
public class OldDataChooserDeclaration extends DataChooserDeclaration {

	private String className;
	private List<String> criteria = new ArrayList<>();
	private Map<String, String> customKeys = new HashMap<>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<String> getCriteria() {
		return criteria;
	}

	public void setCriteria(List<String> criteria) {
		this.criteria = criteria != null ? criteria : new ArrayList<>();
	}

	public Map<String, String> getCustomKeys() {
		return customKeys;
	}

	public void setCustomKeys(Map<String, String> customKeys) {
		this.customKeys = customKeys != null ? customKeys : new HashMap<>();
	}

	public Integer getRowNumber() {
		return getRowIndex();
	}
}
