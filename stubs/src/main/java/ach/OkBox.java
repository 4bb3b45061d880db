// Stand-in for the outside applet image library, written from TiffyApplet's use of it.
package ach;

import java.awt.Frame;
import java.awt.Label;

/**
 * The message box an image panel shows; at most one is open at a time.
 */
public class OkBox extends Frame {

	private static final long serialVersionUID = 1L;

	public static OkBox currentOkBox;

	public OkBox(String message) {
		super("Message");
		add(new Label(message));
		pack();
		currentOkBox = this;
	}

	public static void showCurrentOkBox() {
		if (currentOkBox != null) {
			currentOkBox.setVisible(true);
		}
	}

	public void cleanUp() {
		dispose();
		if (currentOkBox == this) {
			currentOkBox = null;
		}
	}
}
