// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataTypes dataTypes;

	DataType(Element dataType) {
		String type = "STRING";
		if (dataType != null) {
			NodeList all = dataType.getElementsByTagNameNS("*", "BasicType");
			if (all.getLength() == 0) {
				all = dataType.getElementsByTagName("BasicType");
			}
			if (all.getLength() > 0) {
				type = Dom.attr((Element) all.item(0), "Type");
			}
		}
		this.dataTypes = new DataTypes(new BasicType(type));
	}

	public DataTypes getDataTypes() {
		return dataTypes;
	}
}
