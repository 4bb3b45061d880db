// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;

public class PackageHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String description;

	PackageHeader(Element owner) {
		this.description = Dom.childText(Dom.child(owner, "PackageHeader"), "Description");
	}

	public String getDescription() {
		return description;
	}
}
