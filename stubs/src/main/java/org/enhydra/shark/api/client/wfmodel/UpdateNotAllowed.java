// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

/**
 * The process is closed, so its variables cannot change.
 */
public class UpdateNotAllowed extends Exception {

	private static final long serialVersionUID = 1L;

	public UpdateNotAllowed(String message) {
		super(message);
	}
}
