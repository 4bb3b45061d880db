// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

/**
 * An operation needs a connected user and there is none.
 */
public class NotConnected extends Exception {

	private static final long serialVersionUID = 1L;

	public NotConnected(String message) {
		super(message);
	}
}
