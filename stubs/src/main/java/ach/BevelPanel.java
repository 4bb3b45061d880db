// Stand-in for the outside applet image library, written from TiffyApplet's use of it.
package ach;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel with a raised border of the given width around its content.
 */
public class BevelPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final int width;

	public BevelPanel(int width) {
		super(new BorderLayout());
		this.width = width;
	}

	@Override
	public Insets getInsets() {
		return new Insets(width, width, width, width);
	}

	@Override
	public void paint(Graphics g) {
		for (int i = 0; i < width; i++) {
			g.draw3DRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i, true);
		}
		super.paint(g);
	}
}
