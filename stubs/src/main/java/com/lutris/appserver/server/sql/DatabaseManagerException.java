// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package com.lutris.appserver.server.sql;

public class DatabaseManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseManagerException(String message) {
		super(message);
	}
}
