// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

public class ExtendedAttributes extends XMLCollection<ExtendedAttribute> {

	private static final long serialVersionUID = 1L;

	/** Reads the ExtendedAttributes child of the given element; none gives an empty list. */
	ExtendedAttributes(Element owner) {
		for (Element element : Dom.items(owner, "ExtendedAttributes", "ExtendedAttribute")) {
			add(new ExtendedAttribute(element));
		}
	}

	/** Whether an attribute with this name exists. */
	public boolean containsElement(String name) {
		return getFirstExtendedAttributeForName(name) != null;
	}

	public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
		for (ExtendedAttribute attribute : elements) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
