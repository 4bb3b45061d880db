// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

public class Participant extends XMLCollectionElement {

	private static final long serialVersionUID = 1L;

	private final String name;

	Participant(Element element) {
		this.id = Dom.attr(element, "Id");
		this.name = Dom.attr(element, "Name");
	}

	public String getName() {
		return name;
	}
}
