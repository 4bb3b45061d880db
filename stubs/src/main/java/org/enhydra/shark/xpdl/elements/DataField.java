// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

public class DataField extends XMLCollectionElement {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String initialValue;
	private final DataType dataType;
	private final ExtendedAttributes extendedAttributes;

	DataField(Element element) {
		this.id = Dom.attr(element, "Id");
		this.name = Dom.attr(element, "Name");
		this.description = Dom.childText(element, "Description");
		this.initialValue = Dom.child(element, "InitialValue") != null ? Dom.text(Dom.child(element, "InitialValue")) : null;
		this.dataType = new DataType(Dom.child(element, "DataType"));
		this.extendedAttributes = new ExtendedAttributes(element);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The InitialValue text, or null when the field has none. */
	public String getInitialValue() {
		return initialValue;
	}

	public DataType getDataType() {
		return dataType;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}
}
