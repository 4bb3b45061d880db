package com.valdador.cuf.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON answer of the document template API: {"success": ..., "message": ...}.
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
}
