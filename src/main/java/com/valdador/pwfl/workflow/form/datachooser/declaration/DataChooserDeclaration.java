package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data chooser of a form variable (its extended attribute DATA_CHOOSER_DEFINITION): the id of
 * the data source declaration it reads, the values of the data source's input parameters, the
 * columns it maps to variables and its auto-mapping settings. In a table it works for one row.
 */
public class DataChooserDeclaration extends ComponentDeclaration {

	private Map<String, MappingDeclaration> mappings = new LinkedHashMap<>();
	private AutoMappingConfig autoMapping = new AutoMappingConfig();
	private Integer rowIndex;

	public Map<String, MappingDeclaration> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, MappingDeclaration> mappings) {
		this.mappings = mappings != null ? mappings : new LinkedHashMap<>();
	}

	public AutoMappingConfig getAutoMapping() {
		return autoMapping;
	}

	public void setAutoMapping(AutoMappingConfig autoMapping) {
		this.autoMapping = autoMapping != null ? autoMapping : new AutoMappingConfig();
	}

	/** The chooser works in the row of a table (variable set): array variables give the row's value. */
	public void fromVariableSet(Integer rowIndex) {
		this.rowIndex = rowIndex;
	}

	public Integer getRowIndex() {
		return rowIndex;
	}
}
