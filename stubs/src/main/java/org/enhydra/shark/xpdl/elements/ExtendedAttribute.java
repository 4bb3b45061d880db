// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A Name/Value pair of an XPDL element. A value given as element content counts when the Value
 * attribute is missing.
 */
public class ExtendedAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	ExtendedAttribute(Element element) {
		this.name = Dom.attr(element, "Name");
		this.value = element.hasAttribute("Value") ? element.getAttribute("Value") : Dom.text(element);
	}

	public String getName() {
		return name;
	}

	public String getVValue() {
		return value;
	}
}
