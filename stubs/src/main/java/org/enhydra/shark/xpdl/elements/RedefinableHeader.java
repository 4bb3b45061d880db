// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;

public class RedefinableHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String author;
	private final String version;

	RedefinableHeader(Element owner) {
		Element header = Dom.child(owner, "RedefinableHeader");
		this.author = Dom.childText(header, "Author");
		this.version = Dom.childText(header, "Version");
	}

	public String getAuthor() {
		return author;
	}

	public String getVersion() {
		return version;
	}
}
