package com.valdador.plugin.dashboard.web.support;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON answer of the dashboard API: {"success": ..., "message": ...}. On success the message may carry a value for
 * the page, for example the id of a created dashboard.
 */
@Getter
@Setter
public class RestResult {

	private boolean success;
	private String message;

	public RestResult(boolean success) {
		this.success = success;
	}

	public RestResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static RestResult success() {
		return new RestResult(true);
	}
}
