package com.talrarex.util;

import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Parsing of XPDL text outside the engine's package cache.
 */
public class XpdlPackageUtils {

	/**
	 * The package of the XPDL text, not cached anywhere. Throws IllegalArgumentException when the
	 * text is no readable XPDL package.
	 */
	public static Package parseXpdlToPackage(String xpdl) {
		Package pack = new XMLInterfaceForJDK13().parseDocument(xpdl, false);
		if (pack == null) {
			throw new IllegalArgumentException("The text is not a valid XPDL package");
		}
		return pack;
	}
}
