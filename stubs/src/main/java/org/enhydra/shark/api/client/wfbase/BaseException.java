// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfbase;

import org.enhydra.shark.api.RootException;

/**
 * A workflow operation failed.
 */
public class BaseException extends RootException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
