// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

/**
 * The process definition cannot create processes.
 */
public class NotEnabled extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnabled(String message) {
		super(message);
	}
}
