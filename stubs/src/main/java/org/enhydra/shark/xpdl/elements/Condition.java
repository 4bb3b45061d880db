// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The condition of a transition: its Type (CONDITION, OTHERWISE, EXCEPTION, DEFAULTEXCEPTION or
 * empty) and its expression text.
 */
public class Condition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final String value;

	Condition(Element element) {
		this.type = Dom.attr(element, "Type");
		this.value = Dom.text(element);
	}

	public String getType() {
		return type;
	}

	public String toValue() {
		return value;
	}
}
