// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

public class DataFields extends XMLCollection<DataField> {

	private static final long serialVersionUID = 1L;

	DataFields(Element owner) {
		for (Element element : Dom.items(owner, "DataFields", "DataField")) {
			add(new DataField(element));
		}
	}

	public DataField getDataField(String id) {
		return byId(id);
	}
}
