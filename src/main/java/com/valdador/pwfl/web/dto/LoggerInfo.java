package com.valdador.pwfl.web.dto;

import lombok.Data;

/**
 * A log entry that a page sends from the browser to be written to the server's log.
 */
@Data
public class LoggerInfo {

	private String message;
}
