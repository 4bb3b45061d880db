// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

/**
 * A process context holds a name that is not a variable of the process, or a value of the wrong type.
 */
public class InvalidData extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidData(String message) {
		super(message);
	}
}
