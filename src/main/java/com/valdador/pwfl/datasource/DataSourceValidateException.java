package com.valdador.pwfl.datasource;

/** A data source declaration is not valid; the message is shown to the user. */
public class DataSourceValidateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSourceValidateException(String message) {
		super(message);
	}
}
