// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl.elements;

import java.io.Serializable;

/**
 * The type choice of a DataType. Types other than a basic type (declared, array, enumeration...)
 * report the first basic type found inside them, or STRING.
 */
public class DataTypes implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BasicType basicType;

	DataTypes(BasicType basicType) {
		this.basicType = basicType;
	}

	public BasicType getBasicType() {
		return basicType;
	}
}
