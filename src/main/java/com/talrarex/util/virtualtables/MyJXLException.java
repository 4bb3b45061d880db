package com.talrarex.util.virtualtables;

import jxl.JXLException;

/**
 * An imported file has no column that matches the columns of the table.
 */
public class MyJXLException extends JXLException {

	private static final long serialVersionUID = 1L;

	public MyJXLException(String message) {
		super(message);
	}
}
