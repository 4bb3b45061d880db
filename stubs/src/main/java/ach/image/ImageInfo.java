// Stand-in for the outside applet image library, written from TiffyApplet's use of it.
package ach.image;

import java.net.URL;

/**
 * The name and address of an image to show.
 */
public class ImageInfo {

	public String imgName;
	public URL imgURL;
}
