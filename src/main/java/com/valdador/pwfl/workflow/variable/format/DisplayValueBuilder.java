package com.valdador.pwfl.workflow.variable.format;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.stereotype.Component;

/**
 * Builds the text shown for a numeric process variable: two decimal places, a dot as the
 * decimal point, no grouping. A value that is not a number is shown as it is.
 */
@Component
public class DisplayValueBuilder {

	public String buildDisplayValue(DataField dataField, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		}
		return value.toString();
	}
}
