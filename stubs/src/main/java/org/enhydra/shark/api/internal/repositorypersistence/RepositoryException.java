// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.internal.repositorypersistence;

import org.enhydra.shark.api.RootException;

/**
 * Reading the XPDL repository (tables xpdls, xpdldata) failed.
 */
public class RepositoryException extends RootException {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
