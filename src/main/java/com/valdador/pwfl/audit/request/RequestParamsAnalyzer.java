/*
 * Turns request parameters into a URL-encoded query string and parses such a string into the
 * stored audit text. Both directions use UTF-8. Parsing groups the values by decoded name in the
 * order each name first appears. The value of any parameter whose name contains "password", in any
 * case, is replaced by the mask.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.form.RequestParamsHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Request parameters of an automatic audit: read as an application/x-www-form-urlencoded string
 * ("name=value&amp;name=value") and formatted into the stored form "name=value@AUDIT_PARAM@name=value".
 */
public class RequestParamsAnalyzer implements RequestParamsHandler {

	private static final String PARAM_SEPARATOR = "@AUDIT_PARAM@";
	private static final String VALUE_SEPARATOR = ",";
	// password values are masked in the audit log, as SystemParameterController does
	private static final String PASSWORD_MASK = "********";

	@Override
	public String getApplicationEnctypeParamsString(HttpServletRequest request) {
		// With no parameters the joiner yields "", which format also returns unchanged.
		StringJoiner joiner = new StringJoiner("&");
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// Each value of a repeated name becomes its own name=value pair; format later merges
			// them again.
			for (String value : request.getParameterValues(name)) {
				joiner.add(encode(name) + "=" + encode(value));
			}
		}
		return joiner.toString();
	}

	/**
	 * Values of a repeated name are joined with ",": "a=1&amp;b=2&amp;b=3" gives "a=1@AUDIT_PARAM@b=2,3".
	 */
	@Override
	public String format(String paramsString) {
		if (StringUtils.isEmpty(paramsString)) {
			return "";
		}
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (String pair : paramsString.split("&")) {
			// Skips the empty pieces left by "&&" or by a leading or trailing "&".
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			// A piece without "=" becomes a name with an empty value, so "flag" formats as
			// "flag=".
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			// Names are compared after decoding, so "a%20b" and "a+b" fall under the same name.
			params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
		}
		return params.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + (isPassword(entry.getKey()) ? PASSWORD_MASK
						: String.join(VALUE_SEPARATOR, entry.getValue())))
				.collect(Collectors.joining(PARAM_SEPARATOR));
	}

	@Override
	public boolean isApplicationEnctypeParamPresent(HttpServletRequest request, String param) {
		return request.getParameterMap().containsKey(param);
	}

	private boolean isPassword(String name) {
		// For example, "newPassword" and "PASSWORD2" are both masked.
		return name.toLowerCase(Locale.ENGLISH).contains("password");
	}

	private String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
