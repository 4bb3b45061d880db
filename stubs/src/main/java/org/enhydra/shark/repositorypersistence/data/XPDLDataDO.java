// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.repositorypersistence.data;

/**
 * The stored contents of a package version (a row of xpdldata).
 */
public class XPDLDataDO {

	private final byte[] classContent;

	XPDLDataDO(byte[] classContent) {
		this.classContent = classContent;
	}

	/** The parsed package, serialized. */
	public byte[] getXPDLClassContent() {
		return classContent;
	}
}
