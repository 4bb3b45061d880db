/*
 * Reads the loaded licence's process limit when constructed, so the message shows the limit in
 * force at throw time; getPackageMessageTranslated prefixes that English message with a translated
 * licence-problem phrase.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;

/**
 * A package would bring more process definitions than the licence allows.
 */
public class TooManyProcessesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TooManyProcessesException() {
		super("The licence does not allow more than " + LicenseAccessor.getInstance().getMaxProcesses() + " process definitions");
	}

	public String getPackageMessageTranslated() {
		return MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ": " + getMessage() + ".";
	}
}
