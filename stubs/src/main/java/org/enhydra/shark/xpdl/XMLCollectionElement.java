// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl;

import java.io.Serializable;

/**
 * An XPDL element that has an Id and can stand in a collection.
 */
public class XMLCollectionElement implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;

	public String getId() {
		return id;
	}
}
