/*
 * Stores and serves user avatars and initials colours, one UserAvatar row per user name, in Spring
 * transactions (the getters are read-only). Saving an upload decodes the image, crops it to the
 * requested area, and scales it to the full and mini sizes. It then writes both PNGs to the row,
 * creating the row if needed. Changes to managed rows are written at commit without an explicit
 * update call.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Avatars of users: an uploaded image cropped to a square area and stored in two sizes, and the background colour
 * used when a user has no avatar.
 */
@Service
@Transactional
public class UserAvatarService {

	@Autowired
	private SessionFactory sessionFactory;

	private UserAvatar find(String userName) {
		// A null name returns null without a query.
		return userName == null ? null : sessionFactory.getCurrentSession().get(UserAvatar.class, userName);
	}

	private UserAvatar findOrCreate(String userName) {
		UserAvatar avatar = find(userName);
		if (avatar == null) {
			avatar = new UserAvatar(userName);
			// The new row is saved at once, so setters called afterwards on the returned instance
			// are flushed at commit.
			sessionFactory.getCurrentSession().save(avatar);
		}
		return avatar;
	}

	@Transactional(readOnly = true)
	public Optional<byte[]> getUserAvatar(String userName, boolean miniAvatar) {
		UserAvatar avatar = find(userName);
		if (avatar == null) {
			return Optional.empty();
		}
		// The result is empty both when there is no row and when the requested size is null.
		return Optional.ofNullable(miniAvatar ? avatar.getMiniAvatar() : avatar.getAvatar());
	}

	@Transactional(readOnly = true)
	public boolean hasAvatar(String userName) {
		UserAvatar avatar = find(userName);
		return avatar != null && avatar.getAvatar() != null;
	}

	/**
	 * Crops the image to the area (clipped to the image), scales it and stores it; the stored normal-size image, or
	 * empty when the bytes are no readable image.
	 */
	public Optional<byte[]> saveUserAvatar(String userName, byte[] image, Rectangle area) throws IOException {
		// ImageIO.read returns null for bytes in no format it can read. In that case nothing is
		// stored and no row is created.
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
		if (source == null) {
			return Optional.empty();
		}
		// The area is clipped to the image. For a 300x200 image and the area (250, 150, 100, 100),
		// the crop is (250, 150, 50, 50).
		Rectangle crop = area.intersection(new Rectangle(0, 0, source.getWidth(), source.getHeight()));
		// When the area lies wholly outside the image, the whole image is used.
		if (crop.isEmpty()) {
			crop = new Rectangle(0, 0, source.getWidth(), source.getHeight());
		}
		BufferedImage cropped = source.getSubimage(crop.x, crop.y, crop.width, crop.height);
		// Both sizes are built before any row is touched, so a failure here leaves the stored
		// avatar unchanged.
		byte[] avatarBytes = UserAvatarProperties.toBytes(scale(cropped, UserAvatarProperties.AVATAR_SIZE));
		byte[] miniBytes = UserAvatarProperties.toBytes(scale(cropped, UserAvatarProperties.MINI_AVATAR_SIZE));

		UserAvatar avatar = findOrCreate(userName);
		avatar.setAvatar(avatarBytes);
		avatar.setMiniAvatar(miniBytes);
		return Optional.of(avatarBytes);
	}

	private static BufferedImage scale(BufferedImage image, int size) {
		BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		// The width and height are both set to size, so a non-square crop is stretched into a
		// square. The ARGB target keeps transparency.
		g.drawImage(image.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		return scaled;
	}

	// Removes the stored image; the background colour stays
	public void resetAvatar(String userName) {
		UserAvatar avatar = find(userName);
		// A user without a row is left as is.
		if (avatar != null) {
			avatar.setAvatar(null);
			avatar.setMiniAvatar(null);
		}
	}

	public void changeBackgroundColor(String userName, DivanteColor color) {
		UserAvatar avatar = findOrCreate(userName);
		// A null colour clears the stored code, and getUserBackgroundColor then reports blue.
		avatar.setBackgroundColor(color != null ? color.getCode() : null);
	}

	// The chosen colour, blue when none
	@Transactional(readOnly = true)
	public DivanteColor getUserBackgroundColor(String userName) {
		UserAvatar avatar = find(userName);
		if (avatar == null || avatar.getBackgroundColor() == null) {
			return DivanteColor.BLUE;
		}
		DivanteColor color = DivanteColor.fromCode(avatar.getBackgroundColor());
		// A stored code for which fromCode gives null also falls back to blue.
		return color != null ? color : DivanteColor.BLUE;
	}
}
