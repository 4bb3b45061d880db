// Stand-in for the Java plug-in's bridge to the page's JavaScript (netscape.javascript.JSObject), with the members
// PrintBarcode calls; the applet host stand-in (javaplugin.standin.AppletHost) is the page behind it.
package netscape.javascript;

import java.applet.Applet;

/**
 * A JavaScript object of the page that holds an applet.
 */
public abstract class JSObject {

	public abstract Object eval(String script);

	/** The window of the page that holds the applet: the host makes the applet's context that page. */
	public static JSObject getWindow(Applet applet) {
		return (JSObject) applet.getAppletContext();
	}
}
