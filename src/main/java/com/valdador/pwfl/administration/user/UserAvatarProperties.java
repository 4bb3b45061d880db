/*
 * Holds the avatar size and format constants and builds the placeholder avatar once, when the
 * class is initialised. It draws a grey head and shoulders on a light square and encodes the
 * result as PNG bytes. toBytes is also used by UserAvatarService to encode scaled uploads.
 */
package com.valdador.pwfl.administration.user;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Sizes and format of avatars, and the image shown for a user without one (a grey figure on light grey).
 */
public final class UserAvatarProperties {

	/**
	 * The full avatar is a 200 by 200 pixel square.
	 */
	public static final int AVATAR_SIZE = 200;
	public static final int MINI_AVATAR_SIZE = 40;
	public static final String FORMAT = "png";

	/**
	 * The placeholder is built once during class initialisation and shared, so callers receive the
	 * same array.
	 */
	public static final byte[] DEFAULT_AVATAR = createDefaultAvatar();

	private UserAvatarProperties() {
	}

	private static byte[] createDefaultAvatar() {
		BufferedImage image = new BufferedImage(AVATAR_SIZE, AVATAR_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xE0E0E0));
		g.fillRect(0, 0, AVATAR_SIZE, AVATAR_SIZE);
		g.setColor(new Color(0x9E9E9E));
		// The head is a 70-pixel circle whose centre is x = 100, the middle of the 200-pixel
		// image.
		g.fillOval(65, 30, 70, 70);
		// The body is a 140-pixel circle that also centres on x = 100. It reaches y = 255, so the
		// part below 200 is clipped, leaving only the shoulders.
		g.fillOval(30, 115, 140, 140);
		g.dispose();
		return toBytes(image);
	}

	/**
	 * Encodes the image as PNG in memory.
	 */
	static byte[] toBytes(BufferedImage image) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ImageIO.write(image, FORMAT, out);
			return out.toByteArray();
		} catch (IOException e) {
			// IOException is rethrown unchecked, so that the static initialiser and its callers
			// need no throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
