package com.valdador.pwfl.web.ui;

import javax.servlet.http.HttpServletRequest;

import ro.isdc.wro.model.group.DefaultGroupExtractor;

/**
 * Groups as wro4j names them (/resources/fragments/&lt;group&gt;.js), minified unless the request asks for debug
 * (debug=true), whatever the filter's own debug setting.
 */
public class DebugAwareGroupExtractor extends DefaultGroupExtractor {

	@Override
	public boolean isMinimized(HttpServletRequest request) {
		return !"true".equalsIgnoreCase(request.getParameter("debug"));
	}
}
