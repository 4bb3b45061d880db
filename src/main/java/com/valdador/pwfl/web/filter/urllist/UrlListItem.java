/*
 * Holds one URL entry with its parameter names and allowed HTTP methods.
 */
package com.valdador.pwfl.web.filter.urllist;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;

public class UrlListItem {

	private String url;

	private List<String> parameters;

	private List<HttpMethod> methods;

	/**
	 * Starts with empty ArrayLists, so callers can add entries later through the getters.
	 */
	public static UrlListItem basicUrlItem(String url) {
		return new UrlListItem(url, new ArrayList<String>(), new ArrayList<HttpMethod>());
	}

	public String getUrl() {
		return url;
	}

	public List<String> getParameters() {
		return parameters;
	}

	public List<HttpMethod> getMethods() {
		return methods;
	}

	/**
	 * Names the arguments so binders that read this annotation can map properties by name; the
	 * lists are stored as passed, not copied.
	 */
	@ConstructorProperties({"url", "parameters", "methods"})
	public UrlListItem(final String url, final List<String> parameters, final List<HttpMethod> methods) {
		this.url = url;
		this.parameters = parameters;
		this.methods = methods;
	}

}
