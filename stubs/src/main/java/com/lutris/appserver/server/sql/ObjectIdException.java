// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package com.lutris.appserver.server.sql;

public class ObjectIdException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectIdException(String message) {
		super(message);
	}
}
