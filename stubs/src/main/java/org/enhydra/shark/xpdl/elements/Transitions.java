// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

public class Transitions extends XMLCollection<Transition> {

	private static final long serialVersionUID = 1L;

	Transitions(Element owner) {
		for (Element element : Dom.items(owner, "Transitions", "Transition")) {
			add(new Transition(element));
		}
	}
}
