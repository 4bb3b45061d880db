package com.valdador.pwfl.xpdl.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An XPDL package was refused before it was stored; holds the reasons.
 */
public class XpdlPackageValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<String> errors;

	public XpdlPackageValidationException(List<String> errors) {
		super(String.join("; ", errors));
		this.errors = new ArrayList<>(errors);
	}

	/** The reasons, one per line (HTML line breaks). The reasons name XPDL identifiers and are not translated. */
	public String getTranslatedMessage(Locale locale) {
		return String.join("<br>", errors);
	}
}
