package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * A package holds process definitions that the licence does not name.
 */
public class WrongProcessesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WrongProcessesException(String processIds) {
		super("The licence does not allow the process definitions: " + processIds);
	}

	public String getPackageMessageTranslated() {
		return MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ": " + getMessage() + ".";
	}
}
