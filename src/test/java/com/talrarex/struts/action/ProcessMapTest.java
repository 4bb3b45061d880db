/*
 * Checks the process map page, the PNG image it is drawn from, and the two zoom steps. The map
 * test starts an order process, takes its first activity and requests both the HTML page and the
 * image at size 100. The zoom test needs only a login.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The process map (ShowMap.do and the legacy PNG of GenerateImage.do) and its zoom (EnlargeImage.do,
 * EnsmallImage.do).
 */
class ProcessMapTest extends WebAppTestBase {

	@Test
	void mapPageAndImageOfARunningProcess() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> map = get("/ShowMap.do?processId=" + processId + "&activityId=" + activityId + "&imageSize=100");
		assertEquals(200, map.statusCode());
		assertTrue(map.body().contains("processId: " + processId + "<"), map.body());

		// The image is sent through the raw client with a byte-array body handler, so the binary
		// body is not read as text.
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/GenerateImage.do?processId=" + processId
				+ "&activityId=" + activityId + "&imageSize=100")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
		// These four bytes open the PNG signature. Arrays.copyOf pads a body shorter than four
		// bytes with zeros, so such a body fails the comparison instead of throwing.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(image.body(), 4));
	}

	@Test
	void mapIsZoomedInAndOut() throws Exception {
		login("admin", "enhydra");
		// Enlarging goes from 100 to 150 and shrinking from 150 back to 100, with ids that name no
		// started process.
		assertTrue(get("/EnlargeImage.do?processId=p&activityId=a&imageSize=100").body().contains("imageSize: 150<"));
		assertTrue(get("/EnsmallImage.do?processId=p&activityId=a&imageSize=150").body().contains("imageSize: 100<"));
	}
}
