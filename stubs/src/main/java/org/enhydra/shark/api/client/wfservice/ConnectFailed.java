// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

/**
 * The user name or password was refused.
 */
public class ConnectFailed extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectFailed(String message) {
		super(message);
	}
}
