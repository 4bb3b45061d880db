// Stand-in for the outside applet image library, written from TiffyApplet's use of it.
package ach.file;

import java.applet.Applet;
import java.net.URL;

/**
 * Remembers the code base of the applet, against which relative image names are read.
 */
public final class ParamUtil {

	private static URL codeBase;

	private ParamUtil() {
	}

	public static void retrieveCodeBase(Applet applet) {
		codeBase = applet.getCodeBase();
	}

	public static URL getCodeBase() {
		return codeBase;
	}
}
