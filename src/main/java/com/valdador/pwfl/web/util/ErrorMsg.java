package com.valdador.pwfl.web.util;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON body of a failed JSONP call: {"errorMsg": original body, "status": original HTTP status}.
 */
@Getter
@Setter
public class ErrorMsg {

	private String errorMsg;
	private int status;
}
