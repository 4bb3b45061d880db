// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

public class Participants extends XMLCollection<Participant> {

	private static final long serialVersionUID = 1L;

	Participants(Element owner) {
		for (Element element : Dom.items(owner, "Participants", "Participant")) {
			add(new Participant(element));
		}
	}

	public Participant getParticipant(String id) {
		return byId(id);
	}
}
