package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;

/**
 * Adding users would exceed the number of users the licence allows.
 */
public class TooManyUsersException extends Exception {

	private static final long serialVersionUID = 1L;

	public TooManyUsersException() {
		super(MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " "
				+ LicenseAccessor.getInstance().getMaxUsers() + ".");
	}
}
