package com.valdador.pwfl.web.util;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON answer of an operation: {"success": ..., "errorMsg": ..., "data": ...}. A new message means success.
 */
@Getter
@Setter
@NoArgsConstructor
public class JsonMessage {

	private boolean success = true;
	private String errorMsg;
	private Object data;

	public JsonMessage(boolean success, String errorMsg) {
		this.success = success;
		this.errorMsg = errorMsg;
	}
}
