package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;

/**
 * JSON answer of an operation that the page reports as a message: {"message": ..., "level": "SUCCESS"|"INFO"|"ERROR"}.
 */
@Getter
public class RestResponse<T> {

	private final String message;
	private final ResponseMessageLevel level;

	public RestResponse(String message, ResponseMessageLevel level) {
		this.message = message;
		this.level = level;
	}
}
