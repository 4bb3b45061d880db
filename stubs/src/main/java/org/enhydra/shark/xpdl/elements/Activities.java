// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

public class Activities extends XMLCollection<Activity> {

	private static final long serialVersionUID = 1L;

	Activities(Element owner) {
		for (Element element : Dom.items(owner, "Activities", "Activity")) {
			add(new Activity(element));
		}
	}

	Activity getActivity(String id) {
		return byId(id);
	}
}
