package com.valdador.pwfl.form.web.result;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The answer of a form endpoint: whether it succeeded, with a message. */
@Data
@NoArgsConstructor
public class SubmitResult {

	private boolean success;
	private String message;
}
