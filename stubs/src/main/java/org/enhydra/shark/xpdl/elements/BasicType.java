// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

/**
 * The XPDL basic type of a variable: STRING, INTEGER, FLOAT, BOOLEAN, DATETIME, REFERENCE or
 * PERFORMER.
 */
public class BasicType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;

	BasicType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
