/*
 * Exercises the avatar endpoint over HTTP. After logging in, the test keeps the default avatar's
 * bytes and uploads a generated PNG with a crop rectangle as a hand-built multipart form. It then
 * checks that the served image changed, that it decodes, and that the info reports an avatar. Next
 * it sets and reads back the background colour, deletes the avatar, and expects the default bytes
 * again. A second test expects a text upload to be refused with 400.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Avatars: the administrator uploads a picture cropped to his avatar, which then is served and noted in his
 * avatar info; after a reset the default avatar is served again. The background colour is saved too.
 */
class AvatarTest extends WebAppTestBase {

	/**
	 * Base path of the avatar endpoint; the info, background colour and image requests are all
	 * built on it.
	 */
	private static final String AVATAR = "/api/users/avatar";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void uploadedAvatarIsServedUntilReset() throws Exception {
		login("admin", "enhydra");
		// Read before any upload, so the bytes served after the reset can be compared byte for
		// byte.
		byte[] defaultAvatar = avatar();

		// The crop of 50 by 50 from 10,10 lies inside the 100 by 100 picture from png, covering 10
		// to 60 on both axes.
		HttpResponse<byte[]> uploaded = upload("face.png", png(), Map.of("x", "10", "y", "10", "w", "50", "h", "50"));
		// On any status but 200, the failure message shows the response body decoded as UTF-8.
		assertEquals(200, uploaded.statusCode(), new String(uploaded.body(), StandardCharsets.UTF_8));
		byte[] avatar = avatar();
		assertFalse(Arrays.equals(defaultAvatar, avatar));
		// ImageIO.read returns null when no reader recognises the bytes, so this proves the served
		// avatar is a decodable image.
		assertTrue(ImageIO.read(new ByteArrayInputStream(avatar)) != null);
		assertTrue(json.readTree(get(AVATAR + "/info?userName=admin").body()).get("hasAvatar").asBoolean());

		// The colour is posted in hex form, and the later GET is expected to answer with the name
		// GREEN.
		assertEquals(200, post(AVATAR + "/backgroundColor", Map.of("backgroundColor", "#43a047")).statusCode());
		assertTrue(get(AVATAR + "/backgroundColor").body().contains("GREEN"));

		// Sent straight through the client because DELETE needs its own request builder here.
		HttpResponse<String> reset = client.send(HttpRequest.newBuilder(URI.create(baseUrl + AVATAR)).DELETE().build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(reset.body().contains("\"success\":true"), reset.body());
		// The reset must restore exactly the bytes captured at the start, not merely some other
		// image.
		assertArrayEquals(defaultAvatar, avatar());
		JsonNode info = json.readTree(get(AVATAR + "/info?userName=admin").body());
		assertFalse(info.get("hasAvatar").asBoolean(), info.toString());
	}

	@Test
	void aFileThatIsNoPictureIsRefused() throws Exception {
		login("admin", "enhydra");
		// Plain text bytes under a .txt name, with a valid 1 by 1 crop, so only the file content
		// can cause the refusal.
		HttpResponse<byte[]> refused = upload("notes.txt", "text".getBytes(StandardCharsets.UTF_8),
				Map.of("x", "0", "y", "0", "w", "1", "h", "1"));
		assertEquals(400, refused.statusCode());
	}

	/**
	 * Builds the multipart/form-data body: one part per crop field, then the file part named file,
	 * then the closing delimiter. The boundary carries System.nanoTime, so each call uses a new
	 * one.
	 */
	private HttpResponse<byte[]> upload(String fileName, byte[] content, Map<String, String> fields) throws Exception {
		String boundary = "----avatar" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
					+ field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The leading CRLF ends the file bytes, and the trailing double dash marks the last part.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + AVATAR))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Requests the admin's full-size avatar and returns the body whatever the status.
	 */
	private byte[] avatar() throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + AVATAR + "?userName=admin&miniAvatar=false")).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/**
	 * A black 100 by 100 RGB image with one red pixel at 20,20, which falls inside the 10 to 60
	 * crop used by the upload test.
	 */
	private static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		image.setRGB(20, 20, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
