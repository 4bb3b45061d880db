/*
 * Keeps three in-memory maps in this Spring singleton: captcha texts by captcha id, failure counts
 * by session id and failure counts by user name. Failed logins raise the counts through
 * registerFailedLoginAttempt, requireCaptcha compares them with MAX_FAILED_LOGINS, and
 * invalidateFailedLogins clears them after a success. Only getCaptcha stores a text, so it must
 * run for an id before validateCaptcha can succeed for that id. ConcurrentHashMap lets concurrent
 * requests update counts and captchas without extra locking.
 */
package com.valdador.pwfl.administration.user.security.captcha.service;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

/**
 * Captcha for logins: after MAX_FAILED_LOGINS failed logins in one session, or for one user name,
 * a login needs a solved captcha. getCaptcha draws the text of a captcha id as a JPEG; a captcha is
 * good for one validation.
 */
@Service
public class CaptchaService {

	public static final int MAX_FAILED_LOGINS = 3;

	/**
	 * 31 symbols, leaving out I, O, Q, 0 and 1; with LENGTH 5 that gives 31^5 = 28,629,151
	 * possible texts.
	 */
	private static final String ALPHABET = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";
	private static final int LENGTH = 5;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> sessionFailures = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Integer> userFailures = new ConcurrentHashMap<String, Integer>();

	public boolean requireCaptcha(HttpSession session) {
		return session != null && requireCaptchaForSession(session.getId());
	}

	public boolean requireCaptcha(String userName) {
		// Failures for one name from different sessions add up, so three anywhere trigger the
		// captcha; an unknown name counts as 0 and a null name never triggers it.
		return userName != null && userFailures.getOrDefault(userName, 0) >= MAX_FAILED_LOGINS;
	}

	private boolean requireCaptchaForSession(String sessionId) {
		return sessionFailures.getOrDefault(sessionId, 0) >= MAX_FAILED_LOGINS;
	}

	/**
	 * True when the text matches the captcha (case ignored); the captcha is used up either way.
	 */
	public boolean validateCaptcha(String captchaId, String text) {
		if (captchaId == null || text == null) {
			return false;
		}
		// remove returns the stored text and drops it in one atomic map step, so two concurrent
		// validations of one id cannot both see the text.
		String expected = captchas.remove(captchaId);
		// The input is trimmed and compared ignoring case, so " ab3kz " matches a stored "AB3KZ".
		return expected != null && expected.equalsIgnoreCase(text.trim());
	}

	public byte[] getCaptcha(String captchaId) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			text.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
		}
		// A new call for the same id replaces the text, so only the latest image drawn for that id
		// can be solved.
		captchas.put(captchaId, text.toString());
		BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 50);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(160), random.nextInt(50), random.nextInt(160), random.nextInt(50));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		for (int i = 0; i < text.length(); i++) {
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
			// Characters start at x=12 and step 28 pixels, so the fifth is at 124 on the 160-pixel
			// canvas; the baseline is 35 plus -4..3, since nextInt(8) yields 0..7.
			g.drawString(String.valueOf(text.charAt(i)), 12 + i * 28, 35 + random.nextInt(8) - 4);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	public void registerFailedLoginAttempt(String sessionId) {
		sessionFailures.merge(sessionId, 1, Integer::sum);
	}

	public void registerFailedLoginAttempt(String sessionId, String userName) {
		registerFailedLoginAttempt(sessionId, userName, false);
	}

	// REST logins have no page to show a captcha on, so only the user's count grows.
	public void registerFailedLoginAttempt(String sessionId, String userName, boolean rest) {
		if (!rest) {
			registerFailedLoginAttempt(sessionId);
		}
		// The user count grows in both modes, so REST failures still make requireCaptcha(userName)
		// true after three.
		userFailures.merge(userName, 1, Integer::sum);
	}

	public void invalidateFailedLogins(String sessionId, String userName) {
		invalidateFailedLogins(sessionId, userName, false);
	}

	public void invalidateFailedLogins(String sessionId, String userName, boolean rest) {
		// Null ids are skipped because ConcurrentHashMap rejects null keys.
		if (!rest && sessionId != null) {
			sessionFailures.remove(sessionId);
		}
		if (userName != null) {
			userFailures.remove(userName);
		}
	}
}
