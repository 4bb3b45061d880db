package com.valdador.pwfl.xpdl.util.validation;

/**
 * A word that may not be used as an XPDL variable identifier.
 */
public interface ForbiddenWord {

	String getWord();
}
