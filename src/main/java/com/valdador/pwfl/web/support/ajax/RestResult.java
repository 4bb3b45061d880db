/*
 * This holds the success flag and optional message of an API answer. Lombok generates the
 * accessors and the no-argument constructor that JSON binding can use.
 */
package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON answer of the API: {"success": ..., "message": ...}.
 */
@Getter
@Setter
@NoArgsConstructor
public class RestResult {

	private boolean success;
	private String message;

	/**
	 * Only the flag is set here, so message stays null.
	 */
	public RestResult(boolean success) {
		this.success = success;
	}

	public RestResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
