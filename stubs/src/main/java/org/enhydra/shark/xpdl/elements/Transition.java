// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

public class Transition extends XMLCollectionElement {

	private static final long serialVersionUID = 1L;

	private final String from;
	private final String to;
	private final Condition condition;
	private final ExtendedAttributes extendedAttributes;

	Transition(Element element) {
		this.id = Dom.attr(element, "Id");
		this.from = Dom.attr(element, "From");
		this.to = Dom.attr(element, "To");
		this.condition = new Condition(Dom.child(element, "Condition"));
		this.extendedAttributes = new ExtendedAttributes(element);
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public Condition getCondition() {
		return condition;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}
}
