package com.valdador.plugin.framework.web.support;

/**
 * A page that a plugin offers as a user's default view: its label and the path it opens.
 */
public class DefaultView {

	private final String label;

	private final String url;

	public DefaultView(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}
}
