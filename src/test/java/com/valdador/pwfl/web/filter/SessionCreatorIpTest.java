package com.valdador.pwfl.web.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * With CHECK_SESSION_CREATOR_IP on, a session used from another address than the one that logged in is sent
 * to the login page and its cookie is blanked.
 */
class SessionCreatorIpTest extends WebAppTestBase {

	@Test
	void sessionFromAnotherAddressIsSentToLogin() throws Exception {
		setCheck("true");
		try {
			login("admin", "enhydra");
			// The session works first from the address that logged in.
			assertTrue(get("/Devices.do").body().contains("<h1>Devices</h1>"));
			HttpCookie session = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
					.filter(c -> c.getName().equals("JSESSIONID")).findFirst().get();
			URI uri = URI.create(baseUrl);
			try (Socket socket = new Socket(InetAddress.getByName(uri.getHost()), uri.getPort(), InetAddress.getByName("127.0.0.2"), 0)) {
				OutputStream out = socket.getOutputStream();
				// A raw HTTP/1.1 request with Connection: close, so the server closes the socket
				// after its answer and readAllBytes returns.
				out.write(("GET /Devices.do HTTP/1.1\r\nHost: " + uri.getHost() + "\r\nCookie: JSESSIONID="
						+ session.getValue() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				InputStream in = socket.getInputStream();
				String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// The pattern finds a Set-Cookie that gives JSESSIONID an empty value, followed by
				// ";" or a carriage return.
				assertTrue(java.util.regex.Pattern.compile("Set-Cookie: JSESSIONID=(;|\\r)").matcher(answer).find(), answer);
				// the request goes to the login action instead of the page it asked for
				assertTrue(!answer.contains("<h1>Devices</h1>"), answer);
			}
		} finally {
			setCheck("false");
		}
	}

	/**
	 * Writes "true" or "false" as text into the parameter's row.
	 */
	private static void setCheck(String value) throws Exception {
		try (Connection db = db(); PreparedStatement update = db.prepareStatement(
				"update pm_systemparameters set parametervalue = ? where parameterkey = 'CHECK_SESSION_CREATOR_IP'")) {
			update.setString(1, value);
			update.executeUpdate();
		}
	}
}
