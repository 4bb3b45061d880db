package com.valdador.pwfl.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * MIME types whose content a browser may run as script when it shows a file inline; such files are shown
 * in a sandbox.
 */
@Component
public class XSSContentTypeProvider {

	private static final List<String> XSS_PRONE_CONTENT_TYPES = Collections.unmodifiableList(Arrays.asList(
			"text/html",
			"application/xhtml+xml",
			"image/svg+xml",
			"text/xml",
			"application/xml",
			"text/javascript",
			"application/javascript",
			"application/x-javascript"));

	public List<String> getXSSProneContentTypes() {
		return XSS_PRONE_CONTENT_TYPES;
	}
}
