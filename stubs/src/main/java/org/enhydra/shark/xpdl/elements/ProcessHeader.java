// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;

public class ProcessHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String description;

	ProcessHeader(Element owner) {
		this.description = Dom.childText(Dom.child(owner, "ProcessHeader"), "Description");
	}

	public String getDescription() {
		return description;
	}
}
