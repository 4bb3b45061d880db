// Stand-in for the outside applet image library, written from TiffyApplet's use of it.
package ach;

import ach.image.ImageInfo;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Shows one image (of a ';'-separated list of names, read against the applet's document base) scaled by a zoom
 * factor, with thumbnails of the others on request, and keeps the annotations the page sets as text.
 */
public class ImagePanel extends Canvas {

	private static final long serialVersionUID = 1L;

	private final List<BufferedImage> images = new ArrayList<>();
	private int current;
	private double zoom = 1.0;
	private boolean fitInWindow;
	private boolean thumbnails;
	private String annotations = "";
	private boolean annotationsModified;

	public ImagePanel(Applet applet, String fileNames, String options, boolean visible) throws MalformedURLException {
		for (String name : fileNames.split(";")) {
			if (!name.isEmpty()) {
				read(new URL(applet.getDocumentBase(), name));
			}
		}
	}

	public ImagePanel(Applet applet, URL url, String options, boolean visible) {
		read(url);
	}

	private void read(URL url) {
		try {
			BufferedImage image = ImageIO.read(url);
			if (image != null) {
				images.add(image);
			}
		} catch (IOException e) {
			new OkBox("Can not read image " + url);
		}
	}

	public void loadImage(ImageInfo info) {
		images.clear();
		current = 0;
		read(info.imgURL);
		repaint();
	}

	public void fitInWindow() {
		fitInWindow = true;
		repaint();
	}

	public void zoomIn() {
		zoom(scale() * 1.25);
	}

	public void zoomOut() {
		zoom(scale() / 1.25);
	}

	public void zoom(double factor) {
		fitInWindow = false;
		zoom = factor;
		repaint();
	}

	public void toggleThumbnails() {
		thumbnails = !thumbnails;
		repaint();
	}

	public void setAnnotations(String annotations) {
		this.annotations = annotations == null ? "" : annotations;
		annotationsModified = true;
	}

	public String getAnnotations(boolean resetModifiedState) {
		if (resetModifiedState) {
			annotationsModified = false;
		}
		return annotations;
	}

	public void cleanUp() {
		images.clear();
	}

	// The scale shown: the fitted one while the image is fitted to the window, else the zoom
	private double scale() {
		if (!fitInWindow || images.isEmpty()) {
			return zoom;
		}
		BufferedImage image = images.get(current);
		return Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
	}

	@Override
	public void paint(Graphics g) {
		if (images.isEmpty()) {
			return;
		}
		BufferedImage image = images.get(current);
		double scale = scale();
		int top = 0;
		if (thumbnails) {
			int x = 0;
			for (BufferedImage thumb : images) {
				g.drawImage(thumb, x, 0, 64, 64, this);
				x += 68;
			}
			top = 68;
		}
		g.drawImage(image, 0, top, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), this);
	}
}
