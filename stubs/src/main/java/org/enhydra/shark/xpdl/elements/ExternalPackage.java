// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;

public class ExternalPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String href;

	ExternalPackage(Element element) {
		this.href = Dom.attr(element, "href");
	}

	public String getHref() {
		return href;
	}
}
