package com.talrarex.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Values of HTTP response headers.
 */
public final class HttpHeaders {

	private HttpHeaders() {
	}

	/**
	 * Content-Disposition for sending a file under the given name: shown in the browser (inline) or saved
	 * (attachment). The name is given as plain ASCII and, for any character, as UTF-8 (RFC 5987).
	 */
	public static String getContentDisposition(String fileName, boolean inline) {
		String name = fileName == null ? "" : fileName;
		String asciiName = name.replaceAll("[^\\x20-\\x7E]", "_").replace("\\", "_").replace("\"", "_");
		String encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return (inline ? "inline" : "attachment") + "; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName;
	}
}
