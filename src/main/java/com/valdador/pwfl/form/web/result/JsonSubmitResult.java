package com.valdador.pwfl.form.web.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A form answer that carries a JSON description (of a menu or form) for the page to build. */
@Data
@EqualsAndHashCode(callSuper = true)
public class JsonSubmitResult extends SubmitResult {

	private String json;
}
