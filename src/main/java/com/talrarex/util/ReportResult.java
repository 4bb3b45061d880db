package com.talrarex.util;

import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a report result: its cells in column order.
 */
public class ReportResult {

	private final List<AdvanceVariable> variables = new ArrayList<AdvanceVariable>();

	public List<AdvanceVariable> getVariables() {
		return variables;
	}

	/**
	 * One cell: the column name and header, the raw value, the shown text and the value's type.
	 */
	public static class AdvanceVariable {

		private final String name;
		private String displayName;
		private final Object value;
		private final String displayValue;
		private final Type<?> variableType;

		public AdvanceVariable(String name, String displayName, Object value, String displayValue, Type<?> variableType) {
			this.name = name;
			this.displayName = displayName;
			this.value = value;
			this.displayValue = displayValue;
			this.variableType = variableType;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public Object getValue() {
			return value;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public Type<?> getVariableType() {
			return variableType;
		}
	}
}
