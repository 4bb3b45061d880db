package com.valdador.plugin.dashboard.web.support;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A failed answer of the dashboard API with the messages of the invalid fields.
 */
@Getter
public class RestError extends RestResult {

	private final Map<String, String> errors = new LinkedHashMap<>();

	public RestError() {
		super(false);
	}
}
