package com.talrarex.util.virtualtables;

/**
 * A new table or column would take an id that already exists; objectId is that id.
 */
public class MyIdExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public final String objectId;

	public MyIdExistsException(String objectId) {
		super("id already exists: " + objectId);
		this.objectId = objectId;
	}
}
