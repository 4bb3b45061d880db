/*
 * Changes a system translation through the i18n REST API and reads it back through the
 * MessageResources that Struts keeps in the servlet context. It then deletes the change so later
 * tests see the original text.
 */
package com.valdador.pwfl.web.support.struts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;

import org.apache.struts.Globals;
import org.apache.struts.util.MessageResources;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * Struts messages from translations: the message resources that Struts built for the running program give a
 * changed system translation first, and the marked key for a key that has no text.
 */
class StrutsMessagesTest extends WebAppTestBase {

	private static final String CHANGED = "/api/i18n/types/system/locales/en/translations/custom";

	@Test
	void strutsMessagesFollowSystemTranslations() throws Exception {
		// The resources are fetched before the change, which shows that the same object picks up
		// translations changed later.
		MessageResources resources = (MessageResources) ((WebApplicationContext) SpringContext.getInstance())
				.getServletContext().getAttribute(Globals.MESSAGES_KEY);
		login("admin", "enhydra");
		// The PUT relies on the admin login above, and its value keeps a {0} placeholder for
		// getMessage to fill with x.
		assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(baseUrl + CHANGED)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("[{\"source\":\"plusworkflow\",\"scope\":\"SERVER\",\"key\":\"Klucz\","
						+ "\"value\":\"Adm {0}\"}]")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		try {
			assertEquals("Adm x", resources.getMessage(Locale.ENGLISH, "Klucz", new Object[] { "x" }));
		} finally {
			// Deleting the plusworkflow custom translations in finally undoes the change even when
			// the check fails.
			client.send(HttpRequest.newBuilder(URI.create(baseUrl + CHANGED + "?sources=plusworkflow")).DELETE().build(),
					HttpResponse.BodyHandlers.ofString());
		}
		// A key with no text comes back as locale and key wrapped in question marks, not as null.
		assertEquals("???en.adm.no.such.key???", resources.getMessage(Locale.ENGLISH, "adm.no.such.key"));
	}
}
