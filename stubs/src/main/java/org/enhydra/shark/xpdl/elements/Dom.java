// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads XPDL elements by local name, so that files with or without the XPDL namespace prefix both
 * parse.
 */
final class Dom {

	private Dom() {
	}

	static String name(Node node) {
		String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		if (parent == null) {
			return result;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(name(node))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The children named item of the child named list, e.g. DataFields/DataField. */
	static List<Element> items(Element parent, String list, String item) {
		return children(child(parent, list), item);
	}

	static String attr(Element element, String name) {
		return element != null && element.hasAttribute(name) ? element.getAttribute(name) : "";
	}

	static String text(Element element) {
		return element == null ? "" : element.getTextContent().trim();
	}

	static String childText(Element parent, String name) {
		return text(child(parent, name));
	}
}
