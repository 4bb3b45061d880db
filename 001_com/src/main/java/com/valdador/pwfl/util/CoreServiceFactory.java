package com.valdador.pwfl.util;


/**
 * The core archive services for the code that Spring does not create.
 */
public final class CoreServiceFactory {

	private CoreServiceFactory() {
	}
}
