package com.valdador.pwfl.web.ui;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Component;

import ro.isdc.wro.model.resource.locator.UriLocator;

/**
 * Reads the scripts of WebScriptsRegistry by their URL (file: or jar: on the class path), through wro4j's URL
 * locator.
 */
@Component
public class UrlUriLocator implements UriLocator {

	private final UriLocator urlLocator = new ro.isdc.wro.model.resource.locator.UrlUriLocator();

	@Override
	public InputStream locate(String uri) throws IOException {
		return urlLocator.locate(uri);
	}

	@Override
	public boolean accept(String uri) {
		return urlLocator.accept(uri);
	}
}
