package com.valdador.pwfl.web.support.ajax;

/**
 * How the page shows the message of a RestResponse.
 */
public enum ResponseMessageLevel {
	SUCCESS,
	INFO,
	ERROR
}
