package com.valdador.pwfl.workflow.variable.type;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * Reads extended attributes of XPDL elements.
 */
public final class ExtAttrUtils {

	private ExtAttrUtils() {
	}

	/** The value of the first attribute with this name, or null. */
	public static String getExtAttrValue(ExtendedAttributes attributes, String name) {
		if (attributes == null) {
			return null;
		}
		ExtendedAttribute attribute = attributes.getFirstExtendedAttributeForName(name);
		return attribute != null ? attribute.getVValue() : null;
	}

	/** Whether an attribute with this name has this value (compared ignoring case). */
	public static boolean hasExtAttr(ExtendedAttributes attributes, String name, String value) {
		String actual = getExtAttrValue(attributes, name);
		return actual != null && actual.equalsIgnoreCase(value);
	}
}
