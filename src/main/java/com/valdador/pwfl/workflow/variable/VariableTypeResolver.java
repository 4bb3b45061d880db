/*
 * Maps an XPDL data field to a variable type: basicType reads the field's basic type name, and
 * guessType then turns that into its array form when the ARRAY extended attribute is true.
 */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.stereotype.Component;

/**
 * Gives the type of a process variable from its XPDL basic type and its extended attributes
 * (ARRAY=true makes an array, EXTYPE=DATE a date without time).
 */
@Component
public class VariableTypeResolver {

	public Type<?> guessType(DataField dataField) {
		Type<?> type = basicType(dataField);
		// The value is compared ignoring case, so a field with basic type DATETIME, EXTYPE=date
		// and ARRAY=TRUE becomes DATE, then DATE_ARRAY.
		if (ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "ARRAY", "true")) {
			return arrayOf(type);
		}
		return type;
	}

	private static Type<?> arrayOf(Type<?> element) {
		if (element == Types.INTEGER) {
			return Types.INTEGER_ARRAY;
		} else if (element == Types.FLOAT) {
			return Types.FLOAT_ARRAY;
		} else if (element == Types.BOOLEAN) {
			return Types.BOOLEAN_ARRAY;
		} else if (element == Types.DATE) {
			return Types.DATE_ARRAY;
		} else if (element == Types.DATETIME) {
			return Types.DATETIME_ARRAY;
		}
		// STRING and any type without its own array form end here.
		return Types.STRING_ARRAY;
	}

	private Type<?> basicType(DataField dataField) {
		// A missing data type, type list or basic type counts as STRING, and so does any name not
		// matched below.
		String basicType = dataField.getDataType() != null && dataField.getDataType().getDataTypes() != null
				&& dataField.getDataType().getDataTypes().getBasicType() != null
						? dataField.getDataType().getDataTypes().getBasicType().getType()
						: "STRING";
		if ("INTEGER".equals(basicType)) {
			return Types.INTEGER;
		} else if ("FLOAT".equals(basicType)) {
			return Types.FLOAT;
		} else if ("BOOLEAN".equals(basicType)) {
			return Types.BOOLEAN;
		} else if ("DATETIME".equals(basicType)) {
			return ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "EXTYPE", "DATE") ? Types.DATE
					: Types.DATETIME;
		}
		return Types.STRING;
	}
}
